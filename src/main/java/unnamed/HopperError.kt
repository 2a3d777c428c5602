package unnamed

/**
 * Error kinds. Each carries the number that identifies it: an HTTP status, a server error code
 * (1001 and up, sent as "error" in an error body), or a negative number for local failures.
 */
enum class HopperError(val code: Int) {
    UNKOWN_ERROR(0),
    MISSING_URL(-1),
    MISSING_ACCESS_TOKEN(-2),
    NO_INTERNET_CONNECTION(-3),
    BAD_REQUEST_ERROR(400),
    UNAUTHORIZED(401),
    DEVICE_UNAUTHORIZED(402),
    ENDPOINT_FORBIDDEN(403),
    TIMEDOUT_ERROR(408),
    API_LIMIT_EXCEED(429),
    INVALID_ACCESS_TOKEN(1001),
    TOKEN_NOT_FOUND(1002),
    TOKEN_EXPIRED(1003),
    EXPIRED_ACCESS_TOKEN(1004),
    INVALID_CLIENT_ID(1005),
    INVALID_REFRESH_TOKEN(1006),
    EXPIRED_REFRESH_TOKEN(1007),
    BREAKING_CHANGES(1008),
    EXPECTED_DEVICE_NOT_AUTHORIZED(1009),
    EXPECTED_USER_NOT_AUTHENTICATED(1010),
    MISMATCHED_ACCESS_SCOPE(1011),
    INVALID_AUTH_CODE(1012),
    API_INVALID_SCOPES(1013),
    API_INVALID_TOKEN(1014),
    SCOPES_MISSING(1015),
    API_UNAUTHORIZED(1016),
    API_UNAUTHORIZED_USER(1017),
    API_INVALID_REFRESH_TOKEN(1018);

    companion object {
        fun from(code: Int): HopperError = values().firstOrNull { it.code == code } ?: UNKOWN_ERROR
    }
}
