/*
 * Checks a password against ordered rules and returns the first failure as a message, or a valid
 * result with no message. Length comes first, then lowercase, uppercase, digit, a character from
 * SPECIAL_CHARACTERS, and last a case-insensitive check against COMPANY_NAME, so a too-short
 * password reports only its length.
 */
package app.ui.utils

import java.util.Locale

object PasswordValidator {

    private const val MIN_LENGTH = 8
    private val SPECIAL_CHARACTERS = setOf('@', '#', '$', '%', '^', '&', '*', '!', '?')
    private const val COMPANY_NAME = "exampletrader"

    data class ValidationResult(
        val isValid: Boolean,
        val message: String? = null
    )

    /**
     * The character tests use Kotlin's Unicode-aware isLowerCase, isUpperCase and isDigit, so
     * non-ASCII letters and digits count too; for example Abcdefg1! passes every check.
     */
    fun validate(password: String): ValidationResult {
        // Check minimum length
        if (password.length < MIN_LENGTH) {
            return ValidationResult(false, "Password must be at least 8 characters long")
        }

        // Check lowercase
        if (!password.any { it.isLowerCase() }) {
            return ValidationResult(false, "Password must contain at least one lowercase letter")
        }

        // Check uppercase
        if (!password.any { it.isUpperCase() }) {
            return ValidationResult(false, "Password must contain at least one uppercase letter")
        }

        // Check digit
        if (!password.any { it.isDigit() }) {
            return ValidationResult(false, "Password must contain at least one number")
        }

        // Check special character
        if (!password.any { it in SPECIAL_CHARACTERS }) {
            return ValidationResult(false, "Password must contain at least one special character (@, #, \$, %, ^, &, *, !, ?)")
        }

        // Check that password does not contain company name
        if (password.lowercase().contains(COMPANY_NAME)) {
            return ValidationResult(false, "Password cannot contain the company name")
        }

        return ValidationResult(true)
    }
}
