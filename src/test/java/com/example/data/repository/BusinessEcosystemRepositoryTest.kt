/*
 * Exercises BusinessEcosystemRepository on a Firestore instance whose name is made unique with a
 * random UUID. signInTestAccount switches the acting account, and the repository records ownership
 * and orders against whoever is signed in at the time. The order of sign-ins in each test
 * therefore decides who owns, buys or books. The observe methods return flows, and the tests read
 * their first emission.
 */
package com.example.data.repository

import com.example.data.model.BusinessBooking
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BusinessEcosystemRepositoryTest {
    private val repo = BusinessEcosystemRepository(FirebaseFirestore.getInstance("business-${UUID.randomUUID()}"))

    @Test
    fun businessProductOrderStatusAndAnalyticsCsv() = runBlocking {
        // The returned uid is the expected owner in later assertions.
        val owner = signInTestAccount("shop.owner@mail.example")
        // Compared with the salon account created later, only the one-character username differs,
        // and this call is refused.
        assertTrue(repo.saveBusinessAccount(null, "BUSINESS", "Tea Hut", "x", "Food", "", "", "").isFailure)
        // Passing null creates a new account; the returned id is used to update it on the next
        // line.
        val businessId = repo.saveBusinessAccount(null, "BUSINESS", "Tea Hut", " Tea_Hut-1! ", "Food", "Ceylon tea", "08:00-20:00", "Back soon").getOrThrow()
        // Passing the same id updates the account in place, so the directory still holds one
        // entry.
        repo.saveBusinessAccount(businessId, "BUSINESS", "Tea Hut Kandy", "teahut", "Food", "Ceylon tea", "08:00-20:00", "").getOrThrow()
        val account = repo.observeBusinessDirectory().first().single()
        assertEquals("Tea Hut Kandy", account.name)
        assertEquals("teahut", account.username)
        assertEquals(owner, account.ownerUid)
        assertNotNull(account.updatedAt)

        // The price is 1250 cents, and the negative stock is stored as 0.
        repo.addProduct(businessId, "Mug, large", "Clay", 1250, -3, "PHYSICAL").getOrThrow()
        val product = repo.observeCatalogProducts().first().single()
        assertEquals(0, product.stockQty)
        assertNotNull(product.createdAt)

        val customer = signInTestAccount("buyer@mail.example")
        // The customer, now signed in, places the order: 3 × 1250 gives a totalCents of 3750.
        repo.placeOrder(product, 3, "PICKUP").getOrThrow()
        val placed = repo.observeMyPlacedOrders(customer).first().single()
        assertEquals(3750L, placed.totalCents)
        assertEquals("PENDING_CONFIRMATION", placed.status)

        signInTestAccount("shop.owner@mail.example")
        // Status changes are made after switching back to the owner. An unknown order id fails.
        repo.updateOrderStatus(placed.id, "SHIPPED").getOrThrow()
        val sold = repo.observeMyStoreOrders(owner).first().single()
        assertEquals("SHIPPED", sold.status)
        assertTrue(repo.updateOrderStatus("missing", "SHIPPED").isFailure)

        // The comma in the product name becomes a space, keeping the CSV columns intact. The empty
        // second list adds no rows.
        assertEquals(
            "record_type,id,subject,status,amount_cents\nORDER,${sold.id},Mug  large,SHIPPED,3750\n",
            BusinessEcosystemRepository.buildBusinessAnalyticsCsv(listOf(sold), emptyList()),
        )
    }

    @Test
    fun bookingSlotsAreHalfOpenRanges() = runBlocking {
        signInTestAccount("shop.owner@mail.example")
        val businessId = repo.saveBusinessAccount(null, "BUSINESS", "Salon", "salon", "Beauty", "", "", "").getOrThrow()
        val business = repo.observeBusinessDirectory().first().single { it.id == businessId }
        // An existing booking from 1000 to 2000.
        val existing = listOf(BusinessBooking(id = "b1", businessId = businessId, slotStartEpochMs = 1_000, slotEndEpochMs = 2_000))

        signInTestAccount("client@mail.example")
        // 1500–2500 overlaps the existing booking and is refused. The empty range 2000–2000 is
        // refused too.
        assertTrue(repo.scheduleBooking(business, "Kim", "Cut", 1_500, 2_500, existing).isFailure)
        assertTrue(repo.scheduleBooking(business, "Kim", "Cut", 2_000, 2_000, existing).isFailure)
        // A slot starting exactly at the existing end is accepted, because the ranges are
        // half-open.
        repo.scheduleBooking(business, "Kim", "Cut", 2_000, 3_000, existing).getOrThrow()
        // Cancelled bookings are ignored, so the previously overlapping range now fits.
        repo.scheduleBooking(business, "Kim", "Cut", 1_500, 2_500, existing.map { it.copy(status = "CANCELLED") }).getOrThrow()
        // Both accepted bookings are listed under the owner's uid.
        assertEquals(2, repo.observeBookings(business.ownerUid).first().size)
    }
}
