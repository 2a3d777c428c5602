package unnamed

data class UserProfile(
    val id: String? = null,
    val username: String? = null,
    val name: String? = null,
    val email: String? = null,
    @get:JvmName("isTrialUser_") val isTrialUser: String? = null,
    val addressOne: String? = null,
    val addressTwo: String? = null,
    val city: String? = null,
    val region: String? = null,
    val country: String? = null,
    val countryNationality: String? = null,
    val postalCode: String? = null,
    val phone: String? = null,
    val website: String? = null
) {
    fun isTrialUser() = isTrialUser
}
