/*
 * The kind of Firestore operation a repository was running when it failed; value is the name
 * written into the error report.
 */
package com.example.core

enum class OperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    WRITE("write")
}
