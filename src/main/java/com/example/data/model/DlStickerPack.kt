/*
 * Provides the built-in sticker set and looks up a sticker by its id.
 */
package com.example.data.model

object DlStickerPack {
    val builtInStickers: List<DlSticker> = listOf(
        DlSticker("dl_shield", "Legion Shield", "🛡️", "DEATH LEGION"),
        DlSticker("dl_bolt", "Overdrive", "⚡", "READY"),
        DlSticker("dl_salute", "Legion Salute", "🫡", "COPY THAT"),
        DlSticker("dl_fire", "Obsidian Flame", "🔥", "ELITE"),
        DlSticker("dl_lock", "Zero Trust", "🔐", "VERIFIED"),
        DlSticker("dl_target", "Lock On", "🎯", "ON TARGET"),
        DlSticker("dl_rocket", "Deploy", "🚀", "LAUNCHED"),
        DlSticker("dl_skull", "Legion Crest", "💀", "LEGION")
    )

    /**
     * Needs an exact id match, so null or an unknown id returns null, and if ids were duplicated
     * the earliest entry would win.
     */
    fun findById(id: String?): DlSticker? = builtInStickers.firstOrNull { it.id == id }
}
