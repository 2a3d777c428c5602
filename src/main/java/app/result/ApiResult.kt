package app.result

sealed class ApiResult<T> {
    class ValueResult<T>(val value: T?) : ApiResult<T>()
    class ErrorResult<T>(val message: String?) : ApiResult<T>()
    class EmptyResult<T> : ApiResult<T>()
}
