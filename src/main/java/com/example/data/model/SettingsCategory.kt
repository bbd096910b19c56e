/*
 * Names the settings sections in declaration order, each with its display title.
 */
package com.example.data.model

enum class SettingsCategory(val title: String) {
    ACCOUNT("Account"),
    PRIVACY("Privacy & Lock"),
    APPEARANCE("Appearance"),
    CHATS("Chats"),
    NOTIFICATIONS("Notifications"),
    STORAGE("Storage & Data"),
    DEVICES("Linked Devices"),
    SECURITY("Security & Backups"),
    ABOUT("About DL Chat")
}
