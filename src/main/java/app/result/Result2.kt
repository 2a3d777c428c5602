package app.result

sealed class Result2<T> {
    class ValueResult<T>(val value: T?) : Result2<T>()
    class ErrorResult<T>(val message: String?) : Result2<T>()
    class EmptyResult<T> : Result2<T>()
}
