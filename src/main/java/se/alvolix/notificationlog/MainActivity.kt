/*
 * Hosts the app's pages in one content frame, picked from a side navigation menu, and guards them
 * behind an optional biometric or device-credential lock. The menu appears either as a swipe
 * drawer or as a permanent sidebar, and the activity picks between them from the laid-out window
 * width, refreshing that choice on every layout pass. The lock state lives in needsUnlock: onStop
 * sets it, onResume prompts while it holds and the lock is enabled, and a successful prompt clears
 * it. The current page id and the unlock state are kept over recreation, so a rotation neither
 * reloads the page nor asks again.
 */
package se.alvolix.notificationlog

import android.content.res.Configuration
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import se.alvolix.notificationlog.databinding.ActivityMainBinding
import se.alvolix.notificationlog.settings.AppLockStore
import se.alvolix.notificationlog.settings.LogAppFilterStore

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var binding: ActivityMainBinding
    private lateinit var drawerToggle: ActionBarDrawerToggle
    private lateinit var appLockStore: AppLockStore

    /**
     * Menu id of the shown page; it also decides whether the toolbar offers the log filter action.
     */
    private var currentItemId = R.id.nav_view_logs
    private var permanentSidebar = false
    /**
     * Left padding each navigation view had before any inset was added; null until the first inset
     * pass stores it.
     */
    private var drawerNavigationBasePaddingLeft: Int? = null
    private var permanentNavigationBasePaddingLeft: Int? = null
    /**
     * Starts true so a fresh launch asks for unlock; only a successful prompt sets it false.
     */
    private var needsUnlock = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appLockStore = AppLockStore(this)
        // Applied before any content is set, so a locked app's first frame is already hidden from
        // screenshots and the recents preview.
        updateSensitiveWindowPolicy(appLockStore.enabled)

        WindowCompat.setDecorFitsSystemWindows(window, true)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Covers the content from the first frame when the lock is on; onResume then decides
        // whether to prompt or remove it.
        showLockedOverlay(appLockStore.enabled)

        val isNight =
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        // Light mode gets dark navigation bar icons and night mode light ones.
        WindowInsetsControllerCompat(window, binding.root).isAppearanceLightNavigationBars =
            !isNight

        setSupportActionBar(binding.toolbar)

        setupNavigationView(binding.navViewDrawer)
        setupNavigationView(binding.navViewPermanent)

        drawerToggle = ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            binding.toolbar,
            R.string.navigation_open,
            R.string.navigation_close,
        )
        binding.drawerLayout.addDrawerListener(drawerToggle)

        binding.toolbar.setNavigationOnClickListener {
            // With the permanent sidebar showing, the drawer is locked closed and the toolbar
            // hidden, so the tap does nothing.
            if (!permanentSidebar) {
                binding.drawerLayout.openDrawer(GravityCompat.START)
            }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (!permanentSidebar && binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        binding.drawerLayout.closeDrawer(GravityCompat.START)
                        return
                    }
                    // The callback turns itself off for one dispatch so the default back handling,
                    // such as finishing the activity, runs instead of calling this method again;
                    // it is turned back on at once for the next press.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            },
        )

        // The restored id names the page kept over recreation; a fresh start opens the log view.
        currentItemId = savedInstanceState?.getInt(STATE_CURRENT_ITEM_ID) ?: R.id.nav_view_logs
        // An unlock holds over recreation; a fresh start asks.
        needsUnlock = savedInstanceState?.getBoolean(STATE_NEEDS_UNLOCK) ?: true
        // After recreation the fragment manager has already restored the page with its state.
        if (savedInstanceState == null) {
            navigateTo(currentItemId)
        } else {
            syncDrawerSelection(currentItemId)
            title = getString(Page.fromMenuItem(currentItemId).titleRes)
        }
        applyNavigationDrawerInsets()
        syncDrawerToggle()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_CURRENT_ITEM_ID, currentItemId)
        outState.putBoolean(STATE_NEEDS_UNLOCK, needsUnlock)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (!needsUnlock) {
            showLockedOverlay(false)
            return
        }
        if (!appLockStore.enabled) {
            showLockedOverlay(false)
            return
        }
        showLockedOverlay(true)
        requestUnlock()
    }

    override fun onStop() {
        super.onStop()
        // A rotation or other configuration change must not relock, or each recreation would
        // prompt again.
        if (isChangingConfigurations) {
            return
        }

        // Leaving the app in any other way relocks it, and the overlay hides the content before
        // the next resume.
        needsUnlock = true
        if (appLockStore.enabled) {
            showLockedOverlay(true)
        }
    }

    private fun requestUnlock() {
        // Strong biometrics or the device PIN, pattern or password are accepted; without an
        // onAuthenticationFailed override, a rejected attempt leaves the prompt open for another
        // try.
        BiometricPrompt.Builder(this)
            .setTitle("Unlock Notification Log")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
            .build()
            .authenticate(
                CancellationSignal(),
                mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        needsUnlock = false
                        showLockedOverlay(false)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // Any reported error ends the task, so the content is never shown without
                        // a successful unlock.
                        finishAndRemoveTask()
                    }
                },
            )
    }

    private fun showLockedOverlay(visible: Boolean) {
        binding.lockOverlay.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Only the stored setting and the window policy change here; the overlay and prompt follow at
     * the next onStop and onResume.
     */
    fun setAppLockEnabled(enabled: Boolean) {
        appLockStore.enabled = enabled
        updateSensitiveWindowPolicy(enabled)
    }

    private fun updateSensitiveWindowPolicy(locked: Boolean) {
        // Enabling the lock also removes the recents thumbnail, and FLAG_SECURE blocks screenshots
        // and screen recording of the window.
        setRecentsScreenshotEnabled(!locked)
        if (locked) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        navigateTo(item.itemId)
        if (!permanentSidebar) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        }
        return true
    }

    /**
     * A new fragment replaces the frame content on each call, so a page keeps no state across menu
     * selections.
     */
    private fun navigateTo(itemId: Int) {
        currentItemId = itemId
        syncDrawerSelection(itemId)

        val page = Page.fromMenuItem(itemId)
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.content_frame,
                when (page) {
                    Page.VIEW_LOGS -> ViewLogsFragment()
                    Page.FILTER_APPS -> FilterAppsFragment.newInstance()
                    Page.FILTER_LOGGING -> FilterLoggingFragment()
                    Page.LOG_DISPLAY -> LogDisplayFragment()
                    Page.SETTINGS -> SettingsFragment()
                    else -> PageFragment.newInstance(page.titleRes)
                },
            )
            .runOnCommit { applyPageTitleVisibility() }
            .commit()
        title = getString(page.titleRes)
        // Rebuilds the toolbar actions, since the filter action exists only on the log page.
        invalidateOptionsMenu()
    }

    private fun setupNavigationView(navigationView: NavigationView) {
        navigationView.setNavigationItemSelectedListener(this)
        // The header height depends on the view's height, so it is recomputed whenever the view
        // lays out again.
        navigationView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateNavigationHeaderHeight(navigationView)
        }
    }

    private fun syncDrawerSelection(itemId: Int) {
        // Both the drawer and the permanent sidebar are updated so either one shows the same
        // checked item when the mode switches.
        syncNavigationSelection(binding.navViewDrawer, itemId)
        syncNavigationSelection(binding.navViewPermanent, itemId)
    }

    private fun syncNavigationSelection(navigationView: NavigationView, itemId: Int) {
        val menu = navigationView.menu ?: return
        for (index in 0 until menu.size()) {
            val item = menu.getItem(index)
            // Every item is made checkable, and only the one whose id matches is checked, clearing
            // any earlier mark.
            item.isCheckable = true
            item.isChecked = item.itemId == itemId
        }
        navigationView.invalidate()
    }

    private fun applyNavigationDrawerInsets() {
        binding.drawerLayout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            applyNavigationDrawerMarginsFromRootInsets()
        }
        // The posted call covers the first pass, when root insets become available only after the
        // view is attached.
        binding.drawerLayout.post { applyNavigationDrawerMarginsFromRootInsets() }
    }

    private fun applyNavigationDrawerMarginsFromRootInsets() {
        val rootInsets = ViewCompat.getRootWindowInsets(binding.drawerLayout)
        val safeInsets = rootInsets?.getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
        ) ?: Insets.NONE
        applyNavigationDrawerSafeArea(safeInsets.left, safeInsets.right)
    }

    private fun applyNavigationDrawerSafeArea(leftSystemInset: Int, rightSystemInset: Int) {
        // The larger of the system inset and the layout's own padding wins, with zero as the
        // floor.
        val leftInset = maxOf(
            0,
            maxOf(leftSystemInset, binding.drawerLayout.paddingLeft),
        )
        val rightInset = maxOf(
            0,
            maxOf(rightSystemInset, binding.drawerLayout.paddingRight),
        )
        binding.drawerLayout.setDrawerSafeInsets(leftInset, rightInset)
        drawerNavigationBasePaddingLeft = applyNavigationLeftPadding(
            binding.navViewDrawer,
            drawerNavigationBasePaddingLeft,
            leftInset,
        )
        // The permanent sidebar gets no inset, so it is only put back to its stored base padding.
        permanentNavigationBasePaddingLeft = applyNavigationLeftPadding(
            binding.navViewPermanent,
            permanentNavigationBasePaddingLeft,
            0,
        )
        updatePermanentSidebarMode()
    }

    private fun applyNavigationLeftPadding(
        navigationView: NavigationView,
        basePaddingLeft: Int?,
        safeInsetLeft: Int,
    ): Int {
        // The first call stores the view's current padding as its base, so insets never pile up: a
        // base of 16 with an inset of 48 gives 64, and a later inset of 0 gives 16 again, not 64.
        val sourcePaddingLeft = basePaddingLeft ?: navigationView.paddingLeft
        val targetPaddingLeft = sourcePaddingLeft + safeInsetLeft
        // Nothing is changed when the padding already matches and the view is not shifted, which
        // avoids a layout loop from the layout-change listener.
        if (navigationView.paddingLeft == targetPaddingLeft && navigationView.translationX == 0f) {
            return sourcePaddingLeft
        }
        navigationView.translationX = 0f
        navigationView.setPadding(
            targetPaddingLeft,
            navigationView.paddingTop,
            navigationView.paddingRight,
            navigationView.paddingBottom,
        )
        navigationView.requestLayout()
        return sourcePaddingLeft
    }

    private fun updatePermanentSidebarMode() {
        val availableWidth = binding.drawerLayout.width
        // Before the first layout the width is zero, so the mode stays as it is.
        if (availableWidth <= 0) return

        // The sidebar needs room for the drawer plus 1.1 times the folded portrait width; with a
        // 300 px drawer and a 400 px folded width the threshold is 300 + 440 = 740 px, so an 800
        // px window gets the permanent sidebar.
        val minimumWidth =
            resources.getDimensionPixelSize(R.dimen.navigation_drawer_width) +
                (resources.getDimensionPixelSize(R.dimen.folded_portrait_width) *
                    PERMANENT_SIDEBAR_FOLDED_WIDTH_MULTIPLIER).toInt()
        val usePermanentSidebar = availableWidth >= minimumWidth
        // The toggle, toolbar and views are switched only when the mode flips, but the lock mode
        // and visibility below are applied on every call.
        if (permanentSidebar != usePermanentSidebar) {
            permanentSidebar = usePermanentSidebar
            drawerToggle.isDrawerIndicatorEnabled = !permanentSidebar
            binding.toolbar.visibility = if (permanentSidebar) {
                View.GONE
            } else {
                View.VISIBLE
            }
            if (permanentSidebar) {
                binding.navViewPermanent.visibility = View.VISIBLE
                // The drawer is closed without animation in both branches, so no half-open drawer
                // is left behind after the switch.
                binding.drawerLayout.closeDrawer(GravityCompat.START, false)
            } else {
                binding.drawerLayout.closeDrawer(GravityCompat.START, false)
                binding.navViewPermanent.visibility = View.GONE
            }
            syncDrawerToggle()
        }

        if (permanentSidebar) {
            // Locking the drawer closed stops swipes from opening a second copy of the menu beside
            // the permanent one.
            binding.drawerLayout.setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                GravityCompat.START,
            )
            binding.navViewDrawer.visibility = View.GONE
        } else {
            binding.drawerLayout.setDrawerLockMode(
                DrawerLayout.LOCK_MODE_UNLOCKED,
                GravityCompat.START,
            )
            binding.navViewDrawer.visibility = View.VISIBLE
        }

        updateNavigationHeaderHeight(binding.navViewDrawer)
        updateNavigationHeaderHeight(binding.navViewPermanent)
        // Pages show their own title only when the toolbar, and the title it carries, are hidden.
        applyPageTitleVisibility()
    }

    private fun updateNavigationHeaderHeight(navigationView: NavigationView) {
        // Views without a header, or not yet laid out, are skipped.
        if (navigationView.headerCount == 0 || navigationView.height <= 0) return

        val menuHeight =
            countVisibleMenuRows(navigationView.menu) *
                resources.getDimensionPixelSize(R.dimen.navigation_menu_item_height)
        // The header takes the height left over after the menu rows, clamped to the min and max
        // dimens; a 1000 px view with 5 rows of 56 px leaves 720 px before clamping.
        val headerHeight = (navigationView.height - menuHeight).coerceIn(
            resources.getDimensionPixelSize(R.dimen.drawer_header_min_height),
            resources.getDimensionPixelSize(R.dimen.drawer_header_max_height),
        )
        val header = navigationView.getHeaderView(0)
        // The header is relaid out only when its height changes, which keeps this call from
        // triggering layout endlessly.
        if (header != null && header.layoutParams.height != headerHeight) {
            header.layoutParams.height = headerHeight
            header.requestLayout()
        }
    }

    /**
     * Hidden items take no space, so only visible items count as rows.
     */
    private fun countVisibleMenuRows(menu: Menu): Int {
        val itemCount = menu.size()
        var rows = 0
        for (index in 0 until itemCount) {
            if (menu.getItem(index).isVisible) {
                rows += 1
            }
        }
        return rows
    }

    private fun applyPageTitleVisibility() {
        // Does nothing when the frame is empty or the page is not a PageFragment.
        val page = supportFragmentManager.findFragmentById(R.id.content_frame) ?: return
        if (page is PageFragment) {
            page.setPageTitleVisible(permanentSidebar)
        }
    }

    private fun syncDrawerToggle() {
        drawerToggle.syncState()
        drawerToggle.drawerArrowDrawable.color = getColor(R.color.on_primary)
    }

    /**
     * Called when the app filter changes so the filter icon can swap between its idle and active
     * forms; on other pages there is no action to refresh.
     */
    fun updateLogFilterAction() {
        if (currentItemId == R.id.nav_view_logs) {
            invalidateOptionsMenu()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean = updateToolbarActions(menu)

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The menu is cleared first because updateToolbarActions adds the filter item again on
        // each call.
        menu.clear()
        return updateToolbarActions(menu)
    }

    private fun updateToolbarActions(menu: Menu): Boolean {
        // Returning false on other pages leaves the toolbar without any actions.
        if (currentItemId != R.id.nav_view_logs) {
            return false
        }

        // An empty selection means every app is logged, so the plain icon is used; any selected
        // package gives the active icon.
        val allAppsSelected = LogAppFilterStore(this).selectedPackages().isEmpty()
        val filterItem = menu.add(
            Menu.NONE,
            MENU_LOG_FILTER,
            Menu.NONE,
            "Filter logs by app",
        )
        filterItem.setIcon(
            if (allAppsSelected) {
                R.drawable.ic_log_filter
            } else {
                R.drawable.ic_log_filter_active
            },
        )
        filterItem.icon?.setTint(getColor(R.color.on_primary))
        filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_LOG_FILTER) {
            val page = supportFragmentManager.findFragmentById(R.id.content_frame)
            if (page is ViewLogsFragment) {
                page.showAppFilter()
            }
            // The click counts as handled even when the log page is not in the frame.
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private enum class Page(val menuId: Int, val titleRes: Int) {
        VIEW_LOGS(R.id.nav_view_logs, R.string.page_view_logs),
        SETTINGS(R.id.nav_settings, R.string.page_settings),
        LOG_DISPLAY(R.id.nav_log_display, R.string.page_log_display),
        FILTER_LOGGING(R.id.nav_filter_logging, R.string.page_filter_logging),
        FILTER_APPS(R.id.nav_filter_apps, R.string.page_filter_apps);

        companion object {
            fun fromMenuItem(menuId: Int): Page =
                entries.firstOrNull { it.menuId == menuId } ?: VIEW_LOGS
        }
    }

    private companion object {
        /**
         * Bundle keys for the page id and unlock state kept over recreation.
         */
        const val STATE_CURRENT_ITEM_ID = "current_item_id"
        const val STATE_NEEDS_UNLOCK = "needs_unlock"
        /**
         * Item id for the filter action, matched in onOptionsItemSelected.
         */
        const val MENU_LOG_FILTER = 1
        const val PERMANENT_SIDEBAR_FOLDED_WIDTH_MULTIPLIER = 1.1f
    }
}
