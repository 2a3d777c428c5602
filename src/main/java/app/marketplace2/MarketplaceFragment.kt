package app.marketplace2

import android.app.Activity
import android.util.Log
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.dialogs.DialogResult
import app.marketplace3.SubscriptionAdapter
import app.percentage.SubscriptionItem
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.models.StoreProduct
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.HopperAPIGetHomePageData
import unnamed.MarketItem

@Suppress("CanBeParameter", "DEPRECATION")
class MarketplaceFragment: Fragment()
{
	class HomePageDataHandler(private val fragment: MarketplaceFragment): Function2<HopperAPIGetHomePageData?, HopperAPIError?, Unit>
	{
		override fun invoke(result: HopperAPIGetHomePageData?, error: HopperAPIError?)
		{
			handleResult(result, error)
		}
		private fun handleResult(mainContent: HopperAPIGetHomePageData?, e: HopperAPIError?)
		{
			// The callback can arrive after the fragment has been detached, so nothing is done
			// then, not even logging.
			if (!fragment.isAdded)
			{
				return
			}
			if (e != null)
			{
				FirebaseCrashlytics.getInstance().log(e.errMessage ?: "")
				CoroutineScope(Dispatchers.Main).launch{
					fragment.onErrorMessage(e.errMessage ?: "")
					// disposeAds runs on every outcome: an API error, a store error and success.
					fragment.disposeAds()
				}
				return
			}
			CoroutineScope(Dispatchers.Main).launch{
				// Checked again because the fragment may detach between scheduling this coroutine
				// and running it on the main thread.
				if (!fragment.isAdded)
				{
					return@launch
				}
				fragment.applyHomePageData(mainContent)
				val subs = listOf(
					"com.pelmelix.mobile.adventure_hopper",
					"com.pelmelix.mobile.explorer_hopper",
					"com.pelmelix.mobile.hero_hopper"
				)
				// Store products are requested only after the home-page data is applied, and on
				// the main thread. StoreProductsCallback then fills the subscription list.
				Purchases.sharedInstance.getProducts(subs, StoreProductsCallback(fragment))
			}
		}
	}
	private class StoreProductsCallback(private val fragment: MarketplaceFragment): GetStoreProductsCallback
	{
		override fun onError(error: PurchasesError)
		{
			if (!fragment.isAdded)
			{
				return
			}
			FirebaseCrashlytics.getInstance().log(error.toString())
			CoroutineScope(Dispatchers.Main).launch{
				fragment.disposeAds()
			}
		}
		override fun onReceived(storeProducts: List<StoreProduct>)
		{
			if (!fragment.isAdded)
			{
				return
			}
			val subList = ArrayList<SubscriptionItem>()
			// The context is captured here, before the switch to Main, and reused for the adapter.
			// If it is null, no list is shown and disposeAds is not called.
			val context = fragment.context ?: return
			for (storeProduct in storeProducts)
			{
				fragment.onProductLoaded(storeProduct, subList, context)
			}
			// Exchange the first two entries so the second product is listed first
			if (subList.size >= 2)
			{
				Collections.swap(subList, 0, 1)
			}
			CoroutineScope(Dispatchers.Main).launch{
				if (!fragment.isAdded)
				{
					return@launch
				}
				// The adapter is stored first because the next line reads it back through
				// getSubsAdapter.
				fragment.setSubsAdapter(SubscriptionAdapter(context, subList))
				// Passing true to swapAdapter removes and recycles the views already shown.
				fragment.getView()?.findViewById<RecyclerView>(R.id.main_recycler)?.swapAdapter(fragment.getSubsAdapter(), true)
				fragment.disposeAds()
			}
		}
	}
	private class TotalVotesComparator: Comparator<MarketItem>
	{
		override fun compare(o1: MarketItem, o2: MarketItem): Int
		{
			// Sorts by vote count, highest first. A missing count counts as 0, and a non-numeric
			// one throws NumberFormatException.
			return (o2.getTotalVotes() ?: "0").toInt().compareTo((o1.getTotalVotes() ?: "0").toInt())
		}
	}
	private class RatingDescComparator: Comparator<MarketItem>
	{
		override fun compare(o1: MarketItem, o2: MarketItem): Int
		{
			// Sorts by rating, highest first, with a missing rating taken as 0.
			return (o2.getRating() ?: "0").toFloat().compareTo((o1.getRating() ?: "0").toFloat())
		}
	}
	private class RatingDescFallbackComparator: Comparator<MarketItem>
	{
		override fun compare(o1: MarketItem, o2: MarketItem): Int
		{
			return (o2.getRating() ?: "0").toFloat().compareTo((o1.getRating() ?: "0").toFloat())
		}
	}
	private class RatingDescSortComparator: Comparator<MarketItem>
	{
		override fun compare(o1: MarketItem, o2: MarketItem): Int
		{
			return (o2.getRating() ?: "0").toFloat().compareTo((o1.getRating() ?: "0").toFloat())
		}
	}
	private class ActivityCheckCoroutine(private val fragment: MarketplaceFragment)
	{
		fun run()
		{
			// The top button is enabled only when the session has a current activity.
			if (HopperSession.INSTANCE().getActivity() != null)
			{
				val activity: Activity = HopperSession.INSTANCE().getActivity()!!
				val activityClass: String = activity::class.qualifiedName ?: ""
				Log.i("currentActivityType", activityClass)
				fragment.getRootView().findViewById<ConstraintLayout>(R.id.marketplaceTopButton).isEnabled = true
			}
		}
	}
	private class ShowExceptionCoroutine(private val fragment: MarketplaceFragment, private val exception: Exception)
	{
		fun run()
		{
			if (!fragment.isAdded)
			{
				return
			}
			// A fallback text is used when the exception has no message.
			fragment.onErrorMessage(exception.message ?: "An error occurred")
			fragment.disposeAds()
		}
	}
	private class ReloadCoroutine(private val fragment: MarketplaceFragment)
	{
		fun run()
		{
			fragment.fetchHopperDetails()
		}
	}
	private class ResetMarketplaceAction(private val fragment: MarketplaceFragment): Function0<Unit>
	{
		override fun invoke()
		{
			HopperSession.INSTANCE().fetchConfig()
			fragment.teardownViews()
		}
	}
	// Ignores its argument
	private object NoOpActivityCallback: Function1<DialogResult, Unit>
	{
		override fun invoke(dialogResult: DialogResult)
		{
			onCurrentActivity(dialogResult)
		}
		private fun onCurrentActivity(dialogResult: DialogResult)
		{
		}
	}
}
