/*
 * Binds one PrivateChatSetting to an unhide callback, giving a no-argument action that passes that
 * setting on.
 */
package com.example.ui.screens

import com.example.data.model.PrivateChatSetting

class UnhideChatAction(
    private val onUnhideChat: (PrivateChatSetting) -> Unit,
    private val st: PrivateChatSetting
) : Function0<Unit> {
    override fun invoke() {
        onUnhideChat(st)
    }
}
