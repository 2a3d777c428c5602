/*
 * Builds the More tab screen. onCreateView inflates the layout, binds the list and logout row,
 * starts a background profile fetch, and fills the list with five fixed rows. Taps on those rows
 * come back as listener callbacks that log analytics and open screens or the Intercom messenger.
 * Logout goes through a confirmation dialog the user can't dismiss without answering, then Google
 * sign-out and revoke plus the session logout. The Google sign-in options come from the host
 * activity in onAttach, which the lifecycle runs before onCreateView, so they are set before any
 * tap can reach logout.
 */
package app.more2

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.media.MoreTabMenuListener
import app.media.MoreTabMenuAdapter
import app.positions.model.MoreTabMenuItem
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.main_tab.more_tab.app_settings.MoreTabAppSettingsScreen
import com.mellavel.screens.main_tab.more_tab.delete_acc_flow.first_screen.DeleteAccountAreYouSureScreen
import com.mellavel.screens.main_tab.more_tab.legal.MoreTabLegalScreen
import com.mellavel.screens.main_tab.more_tab.user_profile.MoreTabUserProfileScreen
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser

/**
 * Hosts the More tab menu and logout; menu rows call back into this fragment through the
 * MoreTabMenuListener methods below.
 */
class MoreTabFragment : Fragment(), MoreTabMenuListener {

    /**
     * Assigned in onCreateView from the inflated layout; bindViews looks up child views in it, so
     * it must run after inflation.
     */
    lateinit var rootView: View
    /**
     * Both assigned by bindViews; setupRecyclerView and setupLogoutClick read them, so calling
     * either first throws UninitializedPropertyAccessException.
     */
    lateinit var recycler: RecyclerView
    lateinit var logoutView: ConstraintLayout
    /**
     * Assigned only in onAttach from the host activity; onLogoutConfirmed builds its sign-in
     * client from it.
     */
    lateinit var googleSignInOptions: GoogleSignInOptions

    /**
     * Returns five rows in fixed order: user profile, support, legal, app settings, delete
     * account, each pairing an icon resource with a localized label.
     */
    private fun buildMenuItems(): ArrayList<MoreTabMenuItem> {
        val menuItems = ArrayList<MoreTabMenuItem>()

        // The requireContext fallback runs only when context is null, and then throws
        // IllegalStateException, so this needs an attached fragment.
        val userProfileText = this.context?.getString(R.string.more_user_prof) ?: requireContext().getString(R.string.more_user_prof)
        val userProfileMenuItem = MoreTabMenuItem(R.drawable.more_user_profile_icon, userProfileText)
        menuItems.add(userProfileMenuItem)

        val supportText = this.context?.getString(R.string.more_support) ?: requireContext().getString(R.string.more_support)
        val supportMenuItem = MoreTabMenuItem(R.drawable.more_support_icon, supportText)
        menuItems.add(supportMenuItem)

        val legalText = this.context?.getString(R.string.legal) ?: requireContext().getString(R.string.legal)
        val legalMenuItem = MoreTabMenuItem(R.drawable.more_legal_icon, legalText)
        menuItems.add(legalMenuItem)

        val appSettings = this.context?.getString(R.string.app_settings) ?: requireContext().getString(R.string.app_settings)
        val menuAppSettings = MoreTabMenuItem(R.drawable.more_app_settings, appSettings)
        menuItems.add(menuAppSettings)

        val deleteAccText = this.context?.getString(R.string.delete_acc) ?: requireContext().getString(R.string.delete_acc)
        val deleteAccMenuItem = MoreTabMenuItem(R.drawable.delete_acc_icon, deleteAccText)
        menuItems.add(deleteAccMenuItem)

        return menuItems
    }


    /**
     * The selection event is logged as soon as the dialog opens, so it is recorded even if the
     * user then answers no.
     */
    private fun showLogoutDialog() {
        AnalyticsTracker.getInstance().logEvent("log_out_selected_more", null)
        val alertDialogBuilder = AlertDialog.Builder(this.context)
        // Not cancelable: back or an outside tap can't close it, and only the yes and no buttons
        // do, each routed to its own handler.
        alertDialogBuilder
            .setMessage((this.context ?: requireActivity()).getString(R.string.sure_logout))
            .setCancelable(false)
            .setPositiveButton(
                (this.context ?: requireActivity()).getString(R.string.yes)
            ) { dialog, id -> onLogoutConfirmed(dialog, id) }

            .setNegativeButton((this.context ?: requireActivity()).getString(R.string.no)) { dialog, id
                                                                                             ->
                onLogoutCancelled(dialog, id)
            }
        alertDialogBuilder.create().show()
    }

    /**
     * Signs out of Google and revokes access without waiting for either task; the session logout
     * below runs at once, and the completion callbacks only log.
     */
    private fun onLogoutConfirmed(dialog: DialogInterface, which: Int ) {
        // The client is built from the options captured in onAttach, so the host must have been
        // TabBarMainActivity.
        val mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), googleSignInOptions)
        mGoogleSignInClient.signOut()
            .addOnCompleteListener(requireActivity(), OnCompleteListener { task ->
                onSignOutComplete(task)
            })
        mGoogleSignInClient.revokeAccess()
            .addOnCompleteListener(requireActivity(), OnCompleteListener { task ->
                onRevokeAccessComplete(task)
            })
        // Runs before either Google task completes; the dialog is dismissed last.
        HopperSession.getInstance().logout()
        dialog.dismiss()
    }

    /**
     * Ignores whether the task succeeded; the same message is logged either way.
     */
    private fun onSignOutComplete(task: Task<Void>) {
        Log.i("GoogleSignIn", "User signed out.")
    }

    /**
     * Also logs without checking the task outcome.
     */
    private fun onRevokeAccessComplete(task: Task<Void>) {
        Log.i("GoogleSignIn", "User access revoked.")
    }

    private fun onLogoutCancelled(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Each tap on the logout row opens a new confirmation dialog through onLogoutClicked.
     */
    private fun setupLogoutClick() {
        logoutView.setOnClickListener {view -> onLogoutClicked(view)}
    }

    private fun onLogoutClicked(view: View) {
        showLogoutDialog()
    }

    /**
     * The non-null casts throw if an ID is missing from fragment_more_tab or names a view of
     * another type.
     */
    private fun bindViews() {
        recycler = rootView.findViewById(R.id.moreTabRecyclerView) as RecyclerView
        logoutView = rootView.findViewById(R.id.moreTabMenuLogoutView) as ConstraintLayout
    }

    /**
     * The adapter receives the built rows and this fragment as listener, and the rows are shown in
     * a vertical, non-reversed linear layout.
     */
    private fun setupRecyclerView() {
        val context = this.context ?: requireContext()
        val menuItems = buildMenuItems()
        // The adapter gets this fragment as its MoreTabMenuListener listener for row taps.
        val menuTabAdapter = MoreTabMenuAdapter(context, menuItems, this)
        recycler.apply {
            // Inside apply, this is the RecyclerView, so this.context is the view's own context
            // rather than the fragment's.
            layoutManager = LinearLayoutManager(this.context ?: requireContext(), OrientationHelper.VERTICAL, false)
        adapter = menuTabAdapter}
    }

    /**
     * Shows the loader, then fetches the profile from a coroutine on the IO dispatcher; the
     * callback dismisses the loader whether or not an error came back.
     */
    private fun loadUserProfile() {
        LoaderManager.getInstance().showLoader(activity)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.getUserProfile { userProfile, error ->
                LoaderManager.getInstance().dismissLoader()
                if (error != null) {
                    print(error)
                } else {
                    // On success the profile is stored in the session first, then copied into
                    // Intercom's user attributes; if userProfile is null, null name, email and ID
                    // are passed.
                    HopperSession.getInstance().setUserProfile(userProfile)
                    // Intercom user attributes are updated on the main thread
                    CoroutineScope(Dispatchers.Main).launch {
                        val userAttrs: UserAttributes = UserAttributes.Builder()
                            .withName(userProfile?.name).withEmail(userProfile?.email)
                            .withUserId(userProfile?.id)
                            .build()
                        Intercom.client().updateUser(userAttrs)
                    }
                }
            }
        }
    }

    /**
     * Each row handler logs its analytics event before acting, except delete account.
     */
    override fun onUserProfileSelected() {
        AnalyticsTracker.getInstance().logEvent("user_profile_selected_more", null)
        val intent = Intent(context, MoreTabUserProfileScreen::class.java)
        // Reorder an existing instance to the front instead of starting a new one
        intent.addFlags(0x00020000)

        startActivity(intent)
    }

    override fun onAppSettingsSelected() {
        AnalyticsTracker.getInstance().logEvent("app_settings_selected_more", null)
        val intent = Intent(context, MoreTabAppSettingsScreen::class.java)
        // Reorder an existing instance to the front instead of starting a new one
        intent.addFlags(0x00020000)

        startActivity(intent)
    }

    override fun onSupportSelected() {
        AnalyticsTracker.getInstance().logEvent("support_selected_more", null)
        // Opens the Intercom messenger over the current screen instead of starting one of this
        // app's activities.
        Intercom.client().present()
    }

    override fun onDeleteAccountSelected() {
        // Starts the delete-account flow with no analytics event and no intent flag.
        val intent = Intent(context ?: requireContext(), DeleteAccountAreYouSureScreen::class.java)
        startActivity(intent)
    }

    override fun onLegalSelected() {
        AnalyticsTracker.getInstance().logEvent("legal_selected_more", null)
        val intent = Intent(context, MoreTabLegalScreen::class.java)
        // Same flag as the profile and settings screens.
        intent.addFlags(0x00020000)
        startActivity(intent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only TabBarMainActivity can host this fragment; any other host throws here, before
        // onCreateView runs.
        if (context is TabBarMainActivity) {
            googleSignInOptions = context.getGoogleSignInOptions()
        } else {
            throw ClassCastException("$context must be MainActivity")
        }
    }

    /**
     * Adds nothing beyond the base behavior.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_more_tab, container, false)

        // Views are bound first because setupRecyclerView and setupLogoutClick read the lateinit
        // fields.
        bindViews()
        // Only launches its coroutine, so the list is set up without waiting for the fetch.
        loadUserProfile()


        setupRecyclerView()
        setupLogoutClick()

        return rootView
    }
}
