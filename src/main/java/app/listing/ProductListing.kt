/*
 * Holds a product listing's title, description and price as mutable strings, each read and
 * replaced through its own getter and setter.
 */
package app.listing

class ProductListing(
    title: String,
    description: String,
    price: String
) {
    private var title: String = title
    private var description: String = description
    /**
     * Price is kept as raw text; nothing here parses or checks its format.
     */
    private var price: String = price

    fun getTitle(): String {
        return this.title
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun getDescription(): String {
        return this.description
    }

    fun setDescription(description: String) {
        this.description = description
    }

    fun getPrice(): String {
        return this.price
    }

    fun setPrice(price: String) {
        this.price = price
    }
}
