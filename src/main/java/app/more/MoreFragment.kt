/*
 * Runs the More tab, a layout with five tappable rows that open the user profile, Intercom
 * support, legal or app settings screens, or ask to log out. onAttach takes the Google sign-in
 * options from the host TabBarMainActivity. onCreate fetches the user profile and passes it to
 * HopperSession and Intercom. onCreateView wires the row listeners and fills the version label.
 * Each row tap logs an analytics event before it acts. Confirming logout signs out of Google,
 * revokes access and ends the HopperSession.
 */
package app.more

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.main_tab.more.app_settings.MoreAppSettingsActivity
import com.mellavel.screens.main_tab.more.legal.MoreLegalActivity
import com.mellavel.screens.main_tab.more.user_profile.UserProfileActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser

/**
 * [MoreFragment]
 * Displays all the more links
 *
 */
class MoreFragment : Fragment() {

    /**
     * Set in onCreateView; bindClickListeners reads it with safe calls, so if it is null or a row
     * is missing, that row simply gets no listener.
     */
    var rootView: View? = null
    /**
     * Assigned in onCreateView before showVersion writes to it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var versionText: TextView
    /**
     * Filled in onAttach, so it is ready before the logout dialog can build a Google sign-in
     * client from it.
     */
    lateinit var googleSignInOptions: GoogleSignInOptions

    /**
     * The click handlers ignore the tapped view and only forward to the matching public action.
     */
    private fun onProfileClicked( view: View) {
        openUserProfile()
    }

    private fun onSupportClicked( view: View) {
        contactSupport()
    }

    private fun onLegalClicked( view: View) {
        openLegal()
    }

    private fun onAppSettingsClicked( view: View) {
        openAppSettings()
    }

    private fun onLogOutClicked( view: View) {
        showLogOutDialog()
    }

    /**
     * Called from the dialog's Yes button. signOut and revokeAccess start without waiting on each
     * other. HopperSession logout runs at once and again in each completion callback. The
     * listeners are bound to the activity, so they are removed if it stops first.
     */
    private fun onLogOutConfirmed( dialog: DialogInterface, clickedId: Int) {
        val mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), googleSignInOptions)
        mGoogleSignInClient.signOut()
            .addOnCompleteListener(
                requireActivity()
            ) {
                onSignOutComplete(it)
            }
        mGoogleSignInClient.revokeAccess()
            .addOnCompleteListener(
                requireActivity()
            ) {
                onRevokeComplete(it)
            }
        HopperSession.getInstance().logout()
        dialog.dismiss()
    }

    /**
     * Logs and ends the session again once Google sign-out finishes, whatever the task's outcome,
     * since the result is never inspected.
     */
    private fun onSignOutComplete( task: Task<Void>) {
        Log.i("GoogleSignIn", "User signed out.")
        HopperSession.getInstance().logout()
    }

    private fun onRevokeComplete( task: Task<Void>) {
        Log.i("GoogleSignIn", "User access revoked.")
        HopperSession.getInstance().logout()
    }

    private fun onLogOutCancelled( dialog: DialogInterface, clickedId: Int) {
        dialog.dismiss()
    }

    /**
     * Shows the loader, then fetches the profile on the IO dispatcher. The callback dismisses the
     * loader on both success and error. On success it stores the profile in HopperSession and
     * updates the Intercom user on the main thread, using the name, email and id, any of which may
     * be null.
     */
    fun loadProfile(){
        LoaderManager.getInstance().showLoader(activity)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.getUserProfile { aUser, error ->
                LoaderManager.getInstance().dismissLoader()
                if(error == null) {
                    HopperSession.getInstance().setUserProfile(aUser)

                    CoroutineScope(Dispatchers.Main).launch {
                        val attributes: UserAttributes = UserAttributes.Builder()
                            .withName(aUser?.name)
                            .withEmail(aUser?.email)
                            .withUserId(aUser?.id)
                            .build()

                        Registration.create().withUserAttributes(attributes)
                        Intercom.client().updateUser(attributes)

                    }

                }else {
                    System.out.print(error)
                }
            }
        }
    }

    /**
     * Must run after versionText is assigned in onCreateView.
     */
    fun showVersion(){
        val version = "Version : 2.8.7"
        versionText.text = version
    }

    /**
     * Each open method logs its event first, then starts the screen with REORDER_TO_FRONT, which
     * brings an existing instance of that activity forward instead of stacking a new one.
     */
    fun openUserProfile() {
        val eventName = "user_profile_selected_more"
        AnalyticsTracker.getInstance().logEvent(eventName, null)
        val intent = Intent(context, UserProfileActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    fun openAppSettings() {
        val eventName = "app_settings_selected_more"
        AnalyticsTracker.getInstance().logEvent(eventName, null)
        val intent = Intent(context, MoreAppSettingsActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    fun openLegal() {
        val eventName = "legal_selected_more"
        AnalyticsTracker.getInstance().logEvent(eventName, null)
        val intent = Intent(context, MoreLegalActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    /**
     * The host must be TabBarMainActivity; any other host throws ClassCastException during attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is TabBarMainActivity) {
            googleSignInOptions = context.getGoogleSignInOptions()
        } else {
            throw ClassCastException("$context must be MainActivity")
        }
    }

    /**
     * Loading the profile starts here, before any view exists, so it does not depend on
     * onCreateView.
     */
    override fun onCreate( savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadProfile()
        AnalyticsTracker.getInstance().trackScreen("MoreScreen")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.tab_bar_more, container, false)

        // rootView was just assigned from inflate, so the non-null assertion does not throw here.
        versionText = rootView!!.findViewById(R.id.versionText)

        // Both steps need rootView and versionText, so they come only after those are assigned.
        this.bindClickListeners()
        showVersion()
        return rootView
    }

    /**
     * Logs the event, then opens the Intercom messenger.
     */
    fun contactSupport() {
        val eventName = "support_selected_more"
        AnalyticsTracker.getInstance().logEvent(eventName, null)
        Intercom.client().present()
    }

    fun showLogOutDialog() {
        val eventName = "log_out_selected_more"
        AnalyticsTracker.getInstance().logEvent(eventName, null)

        // If the fragment has no context, the strings fall back to the activity's resources. The
        // dialog is not cancelable, so only the Yes or No button closes it.
        val builder = AlertDialog.Builder(context)
        builder
            .setMessage(context?.getString(R.string.sure_logout) ?: requireActivity().getString(R.string.sure_logout))
            .setCancelable(false)
            .setPositiveButton(context?.getString(R.string.yes) ?: requireActivity().getString(R.string.yes)) { dialog, which ->
                    onLogOutConfirmed(dialog, which)
                }
            .setNegativeButton(context?.getString(R.string.no) ?: requireActivity().getString(R.string.no)) { dialog, which ->
                    onLogOutCancelled(dialog, which)
                }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Routes each of the five rows to its handler; a row not found in the layout is skipped by the
     * safe calls.
     */
    fun bindClickListeners() {
        rootView?.findViewById<ConstraintLayout>(R.id.profileConstraintLayout)?.setOnClickListener { onProfileClicked(it) }
        rootView?.findViewById<ConstraintLayout>(R.id.helpSupportConstraintLayout)?.setOnClickListener { onSupportClicked(it) }
        rootView?.findViewById<ConstraintLayout>(R.id.legalConstraintLayout)?.setOnClickListener { onLegalClicked(it) }
        rootView?.findViewById<ConstraintLayout>(R.id.appSettingsConstraintLayout)?.setOnClickListener { onAppSettingsClicked(it) }
        rootView?.findViewById<ConstraintLayout>(R.id.logOutConstraintLayout)?.setOnClickListener { onLogOutClicked(it) }
    }
}
