/*
 * Holds the number, title and description shown on one card.
 */
package app.onboarding.info

class InfoCard(val number: Int, val title: String, val description: String) {
}
