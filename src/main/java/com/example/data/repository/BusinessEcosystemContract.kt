/*
 * Fallback values BusinessEcosystemRepository gives a document field that is missing: the account
 * type, a member's role, a product's type and a notification's category.
 */
package com.example.data.repository

object BusinessEcosystemContract {
    const val ACCOUNT_BUSINESS = "BUSINESS"
    const val ROLE_MARKETING = "MARKETING"
    const val TYPE_PRODUCT = "PHYSICAL"
    const val NOTIF_GENERAL = "GENERAL"
}
