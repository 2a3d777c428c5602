/*
 * Gson model for the object under a templates response's "data" key; "templates" lists Template
 * entries and may be null.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetTemplatesData(
    @SerializedName("templates")
    val templates: List<Template>?
)
