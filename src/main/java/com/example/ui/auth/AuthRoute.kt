/*
 * Names the two authentication destinations: login and registration.
 */
package com.example.ui.auth

enum class AuthRoute {
    LOGIN,
    REGISTER
}
