/*
 * Gson-mapped transaction record whose nullable id comes from the JSON key "id".
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class UserTransaction(
    @SerializedName("id")
    val id: String?
);
