package com.mellavel.screens.auth.login_screen

/**
 * Holds the fixed request code 123 for the login screen.
 */
object LoginScreenConstants {
    const val REQUEST_CODE = 123
}
