package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.oblero.onelan.player.App;
import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.PlayerResetter;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.UserInterface.Menus.MenuManagementActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.AbstractPlaybackActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.LandingActivity;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * Shows the access code prompt. The two flags are static, so every instance shares one showing
 * state and one granted state.
 */
public class AccessCodeDialog {
    private static final PlayerLogger logger = PlayerLogger.getInstance();
    private static AtomicBoolean dialogShowing = new AtomicBoolean(false);
    /**
     * Only a correct code in Management mode sets this true. Each show call and
     * clearAccessGranted reset it.
     */
    private static AtomicBoolean accessGranted = new AtomicBoolean(false);
    //region access modes
    public enum DestinationMode { Landing, Management }
    //endregion
    //region fields
    private AlertDialog dialog;
    private final WeakReference<Activity> activityRef;
    private final DestinationMode mode;
    private Timer timeoutTimer;
    //endregion

    /**
     * Constructor for AccessCodeDialog
     * @param activity the activity which is showing the dialog
     * @param mode whether entering Landing or Menu Management
     */
    public AccessCodeDialog(Activity activity, DestinationMode mode){
        activityRef = new WeakReference<>(activity);

        // Any mode other than Landing, including null, becomes Management.
        if (mode == DestinationMode.Landing)
            this.mode = DestinationMode.Landing;
        else
            this.mode = DestinationMode.Management;
    }

    /**
     * Show the access code dialog
     */
    public void show(){
        dialogShowing.set(true);
        // A grant from an earlier unlock must not carry over into this prompt.
        accessGranted.set(false);

        final Activity activity = activityRef.get();
        // we use a weak reference to the activity to allow the activity to be destroyed
        if (activity == null){
            return;
        }

        // Cancel any timed actions on the current activity so that they do not get run while the
        // dialog is on screen
        if (activity instanceof AbstractPlaybackActivity) {
            ((AbstractPlaybackActivity) activity).clearTimeouts();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService((Context.LAYOUT_INFLATER_SERVICE));
        final View view = inflater.inflate(R.layout.activity_enter_pin,null);

        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        builder.setView(view);

        final EditText editText = view.findViewById(R.id.accessCode);
        // A text class rather than a number class, so codes need not be numeric. The password
        // variation masks what is typed.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke restarts the 15 second countdown, so the prompt closes only
                // after 15 seconds with no typing.
                scheduleTimeout();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        builder.setNegativeButton("Back", BackClickListener.create(this, editText, activity));
        builder.setPositiveButton("Unlock", UnlockClickListener.create(this, editText, view, activity));

        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Showing Enter Code dialog");

        // This must be assigned before scheduleTimeout, because the timer task does nothing while
        // the dialog field is null.
        dialog = builder.create();

        // since we are showing the dialog, reset the timeout
        scheduleTimeout();

        // prevent the dialog from being closed by a touch outside it
        dialog.setCanceledOnTouchOutside(false);

        // only show the dialog while the activity is still alive
        if (!activity.isFinishing() && !activity.isDestroyed())
            dialog.show();
    }

    /**
     * Back button pressed, close dialog
     * @param editText the pin entry edit text
     * @param activity the activity
     * @param dialogInterface the dialog interface
     * @param i not used
     */
    void onBackDismissed(EditText editText, Activity activity, DialogInterface dialogInterface, int i){
        // Hides the cursor so it does not blink while the dialog is closing.
        editText.setCursorVisible(false);

        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Dismissed Enter Code dialog due to back button");

        if (activity instanceof AbstractPlaybackActivity) {
            ((AbstractPlaybackActivity) activity).updateMediaDuration();
        }

        // closeDialog stops the timer and clears the dialog field first, so a late timeout cannot
        // act on this dialog.
        closeDialog(dialogInterface);
        dialogShowing.set(false);
    }

    /**
     * Unlock button pressed, close dialog and check the entered code
     * @param editText the pin entry edit text
     * @param view the enclosing view of the dialog
     * @param activity the activity
     * @param dialogInterface the dialog interface
     * @param i not used
     */
    void onUnlockDismissed(EditText editText, View view, Activity activity, DialogInterface dialogInterface, int i){
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Dismissed Enter Code dialog due to unlock button");

        editText.setCursorVisible(false);
        // Closes before the code is checked, so the timeout cannot fire while an activity is being
        // launched or the reset warning is being shown.
        closeDialog(dialogInterface);

        EditText enteredCode = view.findViewById(R.id.accessCode);
        String enteredPin = enteredCode.getText().toString();

        // ensure we reset the edit text for the next time it is opened
        enteredCode.setText("");
        // clearing the text restarts the countdown through the text watcher, so stop it again
        cancelTimeout();

        // The entered text must equal the stored code exactly, with no trimming. A null stored
        // code never matches.
        if (enteredPin.equals(SettingsService.getAccessCode(activity))) {
            App.clearReady();

            if (this.mode == DestinationMode.Management) {
                // Only the Management path records a grant. The Landing path leaves it false.
                accessGranted.set(true);

                Intent launchMenuIntent = new Intent(activity, MenuManagementActivity.class);
                activity.startActivity(launchMenuIntent);
            } else {
                Intent launchMenuIntent = new Intent(activity, LandingActivity.class);
                activity.startActivity(launchMenuIntent);
            }
            dialogShowing.set(false);
            return;
        } else {
            // If the entry is not the access code but matches a unique activation code, a reset
            // warning is offered instead of an unlock.
            if (LicenseManager.getInstance().getUniqueActivationCodes().contains(enteredPin)) {
                hideKeyboard();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(activity.getResources().getString(R.string.resetAppWarningTitle));
                alertDialog.setMessage(activity.getResources().getString(R.string.resetAppWarningMessage));
                alertDialog.setNegativeButton(activity.getResources().getString(R.string.resetAppWarningNoButtonText),
                        ResetWarningNoListener.create(this));
                alertDialog.setPositiveButton(activity.getResources().getString(R.string.resetAppWarningYesButtonText),
                    ResetWarningYesListener.create(this, activity));
                alertDialog.show();
                // Cleared even though the reset warning is still on screen, so isDialogShowing
                // reports false from here on.
                dialogShowing.set(false);
            } else {
                logger.logInfo(LogCategories.LogCategory.UI.toString(), "Incorrect Code entered");
                if (activity instanceof AbstractPlaybackActivity) {
                    ((AbstractPlaybackActivity) activity).updateMediaDuration();
                }
                Toast.makeText(activity, activity.getResources().getString(R.string.incorrectAccessCodeMessage), Toast.LENGTH_LONG).show();

                dialogShowing.set(false);

                hideKeyboard();
                return;
            }
        }
    }

    /**
     * Reset warning declined, close the warning dialog
     * @param dialogInterface the dialog interface
     * @param i not used
     */
    void onCancelClicked(DialogInterface dialogInterface, int i){
        dismissDialog(dialogInterface);
    }

    /**
     * Resets preferences before restarting, so the restarted app starts from the reset settings.
     */
    void onResetConfirmed(Activity activity, DialogInterface dialogInterface, int i){
        App.clearReady();

        dismissDialog(dialogInterface);
        PlayerResetter.resetPreferences(activity);
        PlayerConfig.restartApp(activity);
    }

    //region private helpers
    private void hideKeyboard(){
        Activity activity = activityRef.get();
        if (activity == null){
            return;
        }

        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Dismisses only when the activity is still alive and the dialog is a Dialog that is currently
     * showing. Any other case is silently ignored.
     */
    private void dismissDialog(DialogInterface dialogInterface) {
        Dialog dialog = null;

        if (dialogInterface instanceof Dialog)
            dialog = (Dialog) dialogInterface;

        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return;

        if (dialog == null || !dialog.isShowing())
            return;

        dialogInterface.dismiss();
    }

    private void closeDialog(DialogInterface dialogInterface) {
        cancelTimeout();

        // set the dialog to null to ensure that the timeout timer does not run
        dialog = null;
        dismissDialog(dialogInterface);
    }

    /**
     * Each call replaces any pending timer, so at most one timeout is waiting at a time. 15000 ms
     * is 15 seconds.
     */
    private void scheduleTimeout() {
        cancelTimeout();

        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A null field means closeDialog has already run, so the expired task returns
                // without acting.
                if (dialog != null) {
                    logger.logInfo(LogCategories.LogCategory.UI.toString(), "Dismissing Enter Code dialog due to timeout after 15 seconds");

                    Activity activity = activityRef.get();

                    if (activity != null) {
                        if (activity instanceof AbstractPlaybackActivity)
                            ((AbstractPlaybackActivity) activity).updateMediaDuration();

                        // If the activity has been collected, nothing is dismissed and
                        // dialogShowing stays true.
                        dismissDialog(dialog);
                        dialogShowing.set(false);
                    }
                }
            }
        }, 15000);
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            // A cancelled Timer cannot schedule again, so scheduleTimeout always creates a fresh
            // one. purge drops the cancelled tasks.
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }
    //endregion

    public static boolean isDialogShowing() {
        return dialogShowing.get();
    }

    public static boolean isAccessGranted() {
        return accessGranted.get();
    }

    /**
     * Lets callers consume the grant once so a later check does not reuse it.
     */
    public static void clearAccessGranted() {
        accessGranted.set(false);
    }
}
