/*
 * Exercises NuoBilling's GOOGLE backend against the BillingClient class, whose catalogue is filled
 * with addCatalogueItem and whose static sPaid flag decides whether a launched purchase is paid.
 * Each test starts a fresh game after tearing down any earlier backend, and resets sPaid and the
 * build configuration afterwards. Results that reach the engine are read from
 * GameHarness.engine(). Store calls are read from the Stub.Billing log and wrapper messages from
 * the NUO log. Because answers arrive asynchronously, helpers run calls on the GL thread and poll
 * with GameHarness.waitFor.
 */
package com.ralrovan.nuogameentry;

import static com.ralrovan.nuogameentry.GameHarness.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.Billing.Security;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/** In-app billing through the GOOGLE backend and the local store stand-in (which answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private NuoActivityGame mGame;

	@Before
	public void startGame()
	{
		// NuoBilling keeps its backend in a static field (mSingleton, read by reflection below),
		// which would otherwise outlive a test's game.
		NuoBilling.onDestroy(); // a backend left by an earlier game of this JVM
		mGame = GameHarness.startGame().get();
		ShadowLog.clear();
	}

	@After
	public void reset()
	{
		// Both settings are static, so a paid store or the SAMSUNG storefront set in one test
		// would leak into the next.
		BillingClient.sPaid = false;
		NuoBuildConfiguration.shutdown();
	}

	private static List<String> signals()
	{
		// Keeps only the purchase results, so other engine calls do not affect the comparison.
		return GameHarness.engine().stream().filter(c -> c.startsWith("pushNativeSignal(")).collect(Collectors.toList());
	}

	private static long count(String tag, String message)
	{
		// An exact-match count, used to count the connection retries.
		return log(tag).stream().filter(message::equals).count();
	}

	private static boolean logged(String tag, String text)
	{
		return log(tag).stream().anyMatch(m -> m.contains(text));
	}

	private static String receipt(String json)
	{
		// Builds a receipt the way consumeProduct decodes it: Base64 of a JSON object with
		// product_id and transaction_id. DEFAULT wraps lines, so the decoder must accept line
		// breaks.
		return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
	}

	/** Runs the call on the GL thread, where the engine makes it. */
	private void onEngineThread(Runnable call)
	{
		CountDownLatch done = new CountDownLatch(1);
		mGame.getNuoView().queueEvent(() -> { call.run(); done.countDown(); });
		// The latch counts down inside the queued event, so the test thread waits until the GL
		// thread has run the call.
		GameHarness.waitFor(() -> done.getCount() == 0, "engine thread");
	}

	private static boolean buy(String sku)
	{
		// The account id player-1 appears in the launchBillingFlow log line.
		return NuoBilling.buyProduct(new NuoBilling.ProductInfo(sku, 1f, 1), new NuoBilling.PurchaseRequestDeveloperInfo("player-1"));
	}

	private static void query(String... skus)
	{
		// Only the product id matters to a query, so price 0 and quantity 1 are placeholders.
		NuoBilling.queryList(Arrays.stream(skus).map(sku -> new NuoBilling.ProductInfo(sku, 0f, 1)).collect(Collectors.toList()));
	}

	private static void connect()
	{
		NuoBilling.startService();
		// The connection is made asynchronously; purchases are possible once canMakePurchases
		// turns true.
		GameHarness.waitFor(NuoBilling::canMakePurchases, "billing connected");
	}

	@Test
	public void productsReachTheEngineAndAnUnpaidPurchaseComesBackAsAFailedRequest()
	{
		// 1990000 micros reach the engine as the display price $1.99 and the value 1.99.
		BillingClient.addCatalogueItem("gems_100", BillingClient.SkuType.INAPP, "100 Gems", "A pile of gems", 1990000, "USD");
		assertEquals("google-play", NuoBilling.getMarketplace());
		assertEquals("google-play:GOOGLE", NuoBilling.getTrueMarketplace());

		onEngineThread(NuoBilling::startService);
		GameHarness.waitFor(NuoBilling::canMakePurchases, "billing connected");
		onEngineThread(() -> query("gems_100", "gold_9"));
		GameHarness.waitForEngine("notifyProductsChanged()");
		List<String> engine = GameHarness.engine();
		assertTrue(engine.contains("addProduct(gems_100, 100 Gems, A pile of gems, $1.99, 1.99, 1)"));
		// Every product must be added before the engine is told the list changed.
		assertTrue(engine.indexOf("addProduct(gems_100, 100 Gems, A pile of gems, $1.99, 1.99, 1)") < engine.indexOf("notifyProductsChanged()"));
		assertFalse(engine.toString().contains("gold_9"));
		// A SKU the store does not know is left out of the engine's list and only logged.
		assertTrue(log("NUO").contains("INAPP - Java: onSkuDetailsResponse - Missing Requested SKU: gold_9"));

		final boolean[] launched = new boolean[1];
		onEngineThread(() -> launched[0] = buy("gems_100"));
		assertTrue(launched[0]);
		// With sPaid false, the store answers the flow as unpaid.
		assertTrue(log("Stub.Billing").contains("launchBillingFlow gems_100 account player-1: unpaid"));
		// USER_CANCELED (1) reaches the engine through the 100 ms queue, with no data.
		GameHarness.waitForEngine("pushNativeSignal(");
		// 65000 is the signal code; result 1 arrives with no data.
		assertEquals(Arrays.asList("pushNativeSignal(65000, 1, null, null)"), signals());
	}

	@Test
	public void beforeTheStoreConnectsOrForAnUnknownProductNothingIsBought()
	{
		assertFalse(NuoBilling.canMakePurchases());
		assertFalse(buy("gems_100"));
		assertFalse(NuoBilling.consumeProduct(receipt("{\"product_id\":\"gems_100\",\"transaction_id\":\"t\"}")));
		query("gems_100");
		assertEquals("notifyProductsChanged()", GameHarness.waitForEngine("notifyProductsChanged()"));
		// Before the store connects, a query still notifies the engine but makes no store call.
		assertTrue(log("Stub.Billing").isEmpty());

		connect();
		// A product no query returned cannot be bought, and no flow is launched for it.
		assertFalse(buy("never_queried"));
		assertFalse(logged("Stub.Billing", "launchBillingFlow"));

		// Without a backend (another storefront's build, or none loaded) every call falls back.
		NuoBilling.onDestroy();
		assertTrue(log("Stub.Billing").contains("endConnection"));
		// With the backend gone, the true marketplace falls back to unhandled-platform, still
		// naming the configured storefront.
		assertEquals("unhandled-platform:GOOGLE", NuoBilling.getTrueMarketplace());
		NuoApplication.Configuration().STOREFRONT = NuoBuildConfiguration.Storefront.SAMSUNG;
		// Recreated under SAMSUNG, no GOOGLE backend is made, so buying fails.
		NuoBilling.onCreate(mGame, mGame.getNuoView());
		assertEquals("unhandled-platform", NuoBilling.getMarketplace());
		assertFalse(buy("gems_100"));
	}

	@Test
	public void aPaidPurchaseIsRefusedWithoutAKeyAndItsReceiptIsConsumedByToken() throws Exception
	{
		BillingClient.addCatalogueItem("sword", BillingClient.SkuType.INAPP, "Sword", "Sharp", 4990000, "USD");
		BillingClient.addCatalogueItem("shield", BillingClient.SkuType.INAPP, "Shield", "Round", 990000, "USD");
		connect();
		query("sword", "shield");
		GameHarness.waitForEngine("notifyProductsChanged()");

		BillingClient.sPaid = true; // the store takes the money
		assertTrue(buy("sword"));
		// The store takes the money, but the purchase is refused because it cannot be verified.
		GameHarness.waitFor(() -> logged("NUO", "failed to verify purchase data"), "purchase refused");
		// Already owned: the purchases are asked again, and again refused.
		assertTrue(buy("sword"));
		// Buying an owned item makes the store query the owned purchases, which yields the same
		// refusal.
		GameHarness.waitFor(() -> logged("Stub.Billing", "queryPurchasesAsync inapp: 1 owned"), "owned purchases asked");
		NuoBilling.queryPurchasedItems();
		BillingClient.sPaid = false;
		assertTrue(buy("shield"));
		GameHarness.waitForEngine("pushNativeSignal(");
		// The queue keeps order: the only signal is the cancelled shield, nothing for the sword.
		assertEquals(Arrays.asList("pushNativeSignal(65000, 1, null, null)"), signals());

		// The refused purchase, as reported, gives the store's token; a receipt naming it consumes it.
		String json = null;
		// The purchase JSON is cut from the NUO log between the 14-character marker purchaseData:'
		// and the quote before the signature line.
		for (String message : log("NUO"))
			if (message.contains("purchaseData:'"))
				json = message.substring(message.indexOf("purchaseData:'") + 14, message.indexOf("'\n signature"));
		String token = new JSONObject(json).getString("purchaseToken");
		// The transaction_id carries the store's purchase token, which is what consumeAsync is
		// called with.
		assertTrue(NuoBilling.consumeProduct(receipt("{\"product_id\":\"sword\",\"transaction_id\":\"" + token + "\"}")));
		GameHarness.waitFor(() -> logged("NUO", "onConsumeResponse - billingResult responseCode:0"), "consumed");
		assertTrue(log("Stub.Billing").contains("consumeAsync " + token + ": 0"));
	}

	@Test
	public void consumeDecodesTheReceiptAndRefusesBadOnes()
	{
		connect();
		// consumeProduct returns true once the asynchronous consume has started, even though the
		// store then answers 8 and an error is reported.
		assertTrue(NuoBilling.consumeProduct(receipt("{\"product_id\":\"gems_100\",\"transaction_id\":\"tok-1\"}")));
		GameHarness.waitFor(() -> logged("NUO", "Reported error: java.lang.Exception: Failure to consume since item is not owned"), "consume answered");
		assertTrue(log("Stub.Billing").contains("consumeAsync tok-1: 8"));

		assertFalse(NuoBilling.consumeProduct(receipt("{\"product_id\":\"gems_100\"}")));
		assertFalse(NuoBilling.consumeProduct("not base64 !"));
		// A receipt without transaction_id, or one that is not valid Base64, is refused before any
		// store call, so the consumeAsync count stays at 1.
		assertEquals(1, log("Stub.Billing").stream().filter(m -> m.startsWith("consumeAsync")).count());
	}

	@Test
	public void aLostStoreConnectionIsRetriedWithADoublingDelayCappedAt15Minutes() throws Exception
	{
		connect();
		Field singleton = NuoBilling.class.getDeclaredField("mSingleton");
		singleton.setAccessible(true);
		// The static backend doubles as the connection listener, so the test can report a
		// disconnect the way the store would.
		BillingClientStateListener backend = (BillingClientStateListener) singleton.get(null);
		ShadowLog.clear();

		// Eleven drops in a row, as the store reports them: retries after 1, 2, 4 ... 512 s, then 900 s.
		for (int i = 0; i < 11; i++)
			backend.onBillingServiceDisconnected();
		assertFalse(NuoBilling.canMakePurchases());
		// The delay doubles from 1 s, and the next doubling (1024 s) is capped at 900 s.
		long[] due = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 900 };
		long now = 0;
		for (int i = 0; i < due.length; i++)
		{
			// Idles to 1 ms before each due time and checks that no new connection was made, then
			// idles 1 ms more for exactly one. For example, with i = 1: 2000 − 1 − 1000 = 999 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due[i] * 1000 - 1 - now));
			assertEquals(i, count("Stub.Billing", "startConnection"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			assertEquals(i + 1, count("Stub.Billing", "startConnection"));
			now = due[i] * 1000;
		}
		// The last retry connects, which is why purchases are possible again.
		assertTrue(NuoBilling.canMakePurchases());

		// A successful setup starts the back-off at 1 s again.
		backend.onBillingServiceDisconnected();
		// After a successful connection the back-off starts again, so the twelfth connection comes
		// after 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(12, count("Stub.Billing", "startConnection"));
	}

	@Test
	public void securityAcceptsOnlyTheSignatureOfTheKeysOwner() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		String data = "{\"productId\":\"gems_100\",\"purchaseToken\":\"tok-1\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		// A fresh 2048-bit RSA pair signs the UTF-8 data with SHA1withRSA. The X.509 public key
		// and the signature go over as Base64 without line breaks.
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		assertTrue(Security.verifyPurchase(key, data, signature));
		// Changed data and another key's public half are both refused.
		assertFalse(Security.verifyPurchase(key, data.replace("tok-1", "tok-2"), signature));
		String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		assertFalse(Security.verifyPurchase(otherKey, data, signature));
		// An empty key, empty data and an empty signature are each refused.
		assertFalse(Security.verifyPurchase("", data, signature));
		assertFalse(Security.verifyPurchase(key, "", signature));
		assertFalse(Security.verifyPurchase(key, data, ""));
		assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, signature));
		// The build ships no key, so the backend's check (PUBLIC_KEY resource) refuses every purchase.
		assertFalse(Security.verifyPurchase(NuoActivityResources.getString("PUBLIC_KEY"), data, signature));
	}
}
