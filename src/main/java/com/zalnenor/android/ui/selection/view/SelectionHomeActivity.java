/*
 * Runs the tour selection screen: a chain of SelectionFragment screens for mansion, language and
 * tour, plus a sliding side menu and dialogs for the welcome message, password unlock and tour
 * download. The presenter drives navigation by calling back the display methods, and card clicks
 * from the fragments are turned into presenter calls or into the permission-then-download path.
 * When in-app billing is enabled, onCreate shows a progress dialog and leaves building the
 * selection view to the IapCallback methods, each of which hides the progress and asks the
 * presenter to build it. selectedCardItem and inAppPurchaseCallback are kept between asynchronous
 * steps (permission result, download completion, purchase result) so that a later callback can
 * resume the action the user started.
 */
package com.zalnenor.android.ui.selection.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belritix.smartmansions.BaseActivity;
import com.belritix.smartmansions.R;
import com.belritix.smartmansions.TourActivity;
import com.belritix.smartmansions.app.SmartMansionApplication;
import com.belritix.smartmansions.data.TTour;
import com.belritix.smartmansions.fragments.MainMenuFragment;
import com.belritix.smartmansions.inapppurchase.InAppPurchaseCallback;
import com.belritix.smartmansions.inapppurchase.Inventory;
import com.belritix.smartmansions.inapppurchase.Purchase;
import com.belritix.smartmansions.utils.DialogFactory;
import com.belritix.smartmansions.utils.FileLog;
import com.belritix.smartmansions.utils.IapCallback;
import com.zalnenor.android.ui.selection.SelectionConstants;
import com.zalnenor.android.ui.selection.download.FileDownloadDialogFragment;
import com.zalnenor.android.ui.selection.model.SelectionCardItem;
import com.zalnenor.android.ui.selection.presenter.SelectionHomePresentable;
import com.zalnenor.android.ui.selection.presenter.SelectionHomePresenter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the presenter's view, the receiver of billing results, and the cancel listener handed
 * to the progress dialog in showProgress.
 */
public class SelectionHomeActivity extends BaseActivity implements SelectionHomeViewable,
																   SelectionConstants, IapCallback,
																   DialogInterface.OnCancelListener {

	/**
	 * Used as the log tag and also as the screen name sent to the instrumentation visitScreen
	 * call.
	 */
	private static final String LOG_TAG = "com.zalnenor.android.ui.selection.view.SelectionHomeActivity";

	/**
	 * The welcome runnable is posted with this delay in milliseconds, so it runs half a second
	 * after onCreate posts it rather than during onCreate.
	 */
	private final static int WELCOME_MESSAGE_DELAY_IN_MILLS = 500;

	/**
	 * Built in onCreate with the application context and this activity as its view; navigation,
	 * password checks and billing calls all go through it.
	 */
	private SelectionHomePresentable selectionHomePresenter;

    /**
     * Callback from the most recent card action or buyTour call; onIapPurchaseSuccess notifies it
     * and onDownloadComplete passes it back when restarting the tour. It stays null until one of
     * those has run.
     */
    private InAppPurchaseCallback inAppPurchaseCallback;

    private DialogFactory dialogFactory;

    /**
     * Card whose action was last requested; the permission result and download completion use it
     * to continue work on the same card.
     */
    private SelectionCardItem selectedCardItem;

    /**
     * Used only to post the delayed welcome popup; onDestroy removes the pending runnable so it
     * cannot try to show a dialog after the activity is gone.
     */
    private Handler welcomeMessageHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The presenter must exist before the click handlers and the delayed runnable below can
		// use it.
		selectionHomePresenter = new SelectionHomePresenter(getApplicationContext(), this);
        dialogFactory = new DialogFactory();
        welcomeMessageHandler = new Handler();

		setContentView(R.layout.layout_selection_home);
		// Set up button event handlers
		ImageButton slidingMenuButton = findViewById(R.id.action_bar_menu_button);
		// toggle closes the side menu when it is open and opens it when it is closed.
		slidingMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSlidingMenu().toggle();
			}
		});

		initializeBaseView();

		((SmartMansionApplication) getApplication()).getInstrumentation()
													.visitScreen(LOG_TAG);

		// With billing on, the selection view is built only after one of
		// onIapInitializationFailed, onIapQueryFailed or onIapQuerySuccess runs, and each of them
		// also hides this progress dialog.
		if (getResources().getBoolean(R.bool.iap_enabled)) {
			showProgress(true);
			selectionHomePresenter.initializeInAppPurchase(this, this);
		} else {
			selectionHomePresenter.initializeSelectionView();
		}
		// Posted on both billing paths; the runnable decides only when it runs whether the popup
		// is needed.
		welcomeMessageHandler.postDelayed(showWelcomePopup, WELCOME_MESSAGE_DELAY_IN_MILLS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the runnable first keeps a pending welcome popup from firing once teardown has
		// begun; the presenter is then told the activity is going away.
		welcomeMessageHandler.removeCallbacks(showWelcomePopup);
		selectionHomePresenter.onDestroyActivity();
	}

	@Override
	public void attachSlidingMenuFragment() {
		// The menu layout goes behind the content, and a MainMenuFragment fills its frame.
		// Full-screen touch mode lets a swipe anywhere on the content open the menu.
		setBehindContentView(R.layout.menu_frame);
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction()
		  .replace(R.id.menu_frame, new MainMenuFragment())
		  .commit();

		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	@Override
	public void displaySelectMansionFragment(boolean addToBackStack) {
		// Each display method packs the screen type together with the choices made so far; for
		// example, the tour screen receives both the mansion and the language ids and names, so
		// that fragment knows which pair to list tours for.
		Bundle args = new Bundle();
		args.putInt(FRAGMENT_TYPE, SCREEN_MANSION_SELECTION);
		createAndReplaceFragment(args, addToBackStack);
	}

	@Override
	public void displaySelectLanguageFragment(String mansionId, String mansionName, boolean addToBackStack) {
		Bundle args = new Bundle();
		args.putInt(FRAGMENT_TYPE, SCREEN_LANGUAGE_SELECTION);
		args.putString(MANSION_ID, mansionId);
		args.putString(MANSION_NAME, mansionName);
		createAndReplaceFragment(args, addToBackStack);
	}

	@Override
	public void displaySelectTourFragment(String mansionId, String mansionName, String languageId, String languageName,
										  boolean addToBackStack) {
		Bundle args = new Bundle();
		args.putInt(FRAGMENT_TYPE, SCREEN_TOUR_SELECTION);
		args.putString(MANSION_ID, mansionId);
		args.putString(MANSION_NAME, mansionName);
		args.putString(LANGUAGE_ID, languageId);
		args.putString(LANGUAGE_NAME, languageName);
		createAndReplaceFragment(args, addToBackStack);
	}

	@Override
	public void displayAuthenticationDialog(SelectionCardItem cardItem, String[] passwords) {
        FileLog.d(LOG_TAG, "displayAuthenticationDialog called ");
        presentUserWithPasswordEntryScreen(cardItem, passwords);
	}

	@Override
	public void visitSelectedTour(SelectionCardItem cardItem, boolean autoPlayAudio) {
		goToTour(cardItem, autoPlayAudio);
	}

	/**
	 * Both branches replace the content container. Only when addToBackStack is true is the
	 * transaction recorded, so Back returns to the previous selection screen; every entry uses the
	 * same back stack name.
	 */
	private void createAndReplaceFragment(Bundle args, boolean addToBackStack) {
		SelectionFragment fragment = new SelectionFragment();
		fragment.setArguments(args);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (addToBackStack) {
			transaction.replace(R.id.fragment_container, fragment);
			transaction.addToBackStack("language_fragment");
			transaction.commit();
		} else {
			transaction.replace(R.id.fragment_container, fragment);
			transaction.commit();
		}
	}

	/**
	 * Maps the type of the clicked screen to the matching presenter step. A mansion card passes
	 * its mansion id, a language card passes the mansion and language pair, and a tour card passes
	 * the whole item; any other type is ignored.
	 */
	public void onCardItemClick(SelectionCardItem item, int type) {
		switch (type) {
			case SCREEN_MANSION_SELECTION:
				selectionHomePresenter.onMansionSelected(item.getMansionId());
				break;
			case SCREEN_LANGUAGE_SELECTION:
				selectionHomePresenter.onLanguageSelected(item.getMansionId(), item.getLanguageId());
				break;
			case SCREEN_TOUR_SELECTION:
				selectionHomePresenter.onTourCardSelected(item);
				break;
		}
	}

	/**
	 * The callback and item are stored before dispatching, because the download, start and
	 * purchase paths all finish asynchronously and rely on these fields.
	 */
	public void onCardActionItemClick(SelectionCardItem item, int action, InAppPurchaseCallback callback) {
        FileLog.d(LOG_TAG, " onCardActionItemClick with action " + action);
        inAppPurchaseCallback = callback;
        selectedCardItem = item;
		if (action == ACTION_DOWNLOAD_TOUR) {
            checkPermissionAndStartTourDownload(item);
		} else if (action == ACTION_START_TOUR) {
            selectionHomePresenter.onStartTourSelected(item);
        } else if (action == ACTION_BUY_TOUR) {
			selectionHomePresenter.onBuyTourSelected(item.getTourSkuName());
		}
	}

    /**
     * If storage permission is missing, it is requested with code 105, and
     * onRequestPermissionsResult calls this method again. On that second call the pending list is
     * empty, so the download dialog is shown.
     */
    private void checkPermissionAndStartTourDownload(SelectionCardItem item) {
        ArrayList<String> requirePermissions = getPendingPermissions();
        if (!requirePermissions.isEmpty()) {
            selectedCardItem = item;
            ActivityCompat.requestPermissions(this,
                    requirePermissions.toArray(new String[requirePermissions.size()]),
                    105);
        }else {
            selectedCardItem = item;
            showDownloadTourMessage(item);
        }
    }

	/**
	 * The tour screen receives the mansion id, tour id and autoplay flag as extras; only demo
	 * tours carry the extra TourType marker.
	 */
	private void goToTour(SelectionCardItem item, boolean autoPlayAudio) {
		Intent tourIntent = new Intent(this, TourActivity.class);
		tourIntent.putExtra("extra_mansion_id", item.getMansionId());
		tourIntent.putExtra("extra_mansion_tour_name", item.getTourId());
		tourIntent.putExtra("extra_autoplay_audio", autoPlayAudio);
		if (item.getTourType() == TOUR_DEMO) {
			tourIntent.putExtra("TourType", TOUR_DEMO);
			// The tour screen may ask back for a purchase, see onActivityResult
			startActivityForResult(tourIntent, 2001);
		} else {
			startActivity(tourIntent);
		}
	}

    /**
     * Shows the welcome dialog to a first-time user.
     */
    private void showWelcomePopupForFirstUse() {

        // The dialog cannot be cancelled or closed by a touch outside, and its key listener
        // consumes Back, so the close button is the way out; that button records the
        // acknowledgement with the presenter before dismissing.
        LayoutInflater inflater = LayoutInflater.from(this);
        final ViewGroup welcomeMessageAlertDialogView = (ViewGroup) inflater.inflate(R.layout.layout_welcome_message, null);
        final TextView welcomeMessage = welcomeMessageAlertDialogView.findViewById(R.id.welcome_text);
        final Button closeButton = welcomeMessageAlertDialogView.findViewById(R.id.button_close);

        final String appName = getResources().getString(R.string.app_name);
        // The welcome text resource is a format string, and the app name fills its placeholder.
        welcomeMessage.setText(String.format(getResources().getString(R.string.welcome_message_text), appName));

        //Build the dialog box

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(welcomeMessageAlertDialogView);
        final Dialog welcomeMessagePopup = alertDialogBuilder.create();
        welcomeMessagePopup.setCancelable(false);
        welcomeMessagePopup.setCanceledOnTouchOutside(false);
        welcomeMessagePopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileLog.d(LOG_TAG, "on close button click");
                selectionHomePresenter.setWelcomeMessageAcknowledged();
                welcomeMessagePopup.dismiss();
            }
        });

        welcomeMessagePopup.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for Back consumes the key so the dialog stays open; every other
                // key returns false and goes through normal handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        welcomeMessagePopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                welcomeMessagePopup.dismiss();
            }
        });

        // getWindow can return null, so the guard is needed. The transparent background lets the
        // inflated layout's own background show without the default dialog frame.
        if (welcomeMessagePopup.getWindow() != null) {
            welcomeMessagePopup.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getBaseContext(), android.R.color.transparent)));
            welcomeMessagePopup.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        welcomeMessagePopup.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 105, the storage request made in checkPermissionAndStartTourDownload, is
        // handled here. A grant re-runs the check for the saved card; otherwise a long toast
        // reports the denial and no download starts.
        if (requestCode == 105) {
            if (isAllPermissionsGranted(grantResults)) {
                checkPermissionAndStartTourDownload(selectedCardItem);
            } else {
                Toast.makeText(this, getResources().
                        getString(R.string.permission_denial_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean isAllPermissionsGranted(int[] grantResults) {
        boolean isGranted = false;
        for (int result : grantResults) {
            isGranted = result == PackageManager.PERMISSION_GRANTED;
        }
        return isGranted;
    }

    /**
     * Only write access to external storage is checked, so the list holds either that one
     * permission or nothing; an empty list means the download can go ahead.
     */
    private ArrayList<String> getPendingPermissions() {
        ArrayList<String> requirePermissions = new ArrayList<>();
        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            requirePermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return requirePermissions;
    }

    /**
     * Any earlier dialog with the same tag is removed first, so a repeated tap does not stack a
     * second download dialog.
     */
    private void showDownloadTourMessage(SelectionCardItem item) {
        FragmentManager downloadDialogFragmentManager = getSupportFragmentManager();
        Fragment prev = downloadDialogFragmentManager.findFragmentByTag("fragment_download_message");
        if (prev != null) {
            downloadDialogFragmentManager.beginTransaction().remove(prev).commit();
        }
        FileDownloadDialogFragment downloadCloudTourFragment = createDownloadProgressFragment(item);
        downloadCloudTourFragment.show(downloadDialogFragmentManager, "fragment_download_message");
    }

    /**
     * The card's download path becomes the source URL and its mansion id becomes the save path
     * argument.
     */
    private FileDownloadDialogFragment createDownloadProgressFragment(SelectionCardItem item) {
        FileDownloadDialogFragment downloadCloudTourFragment = new FileDownloadDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(FileDownloadDialogFragment.EXTRA_DOWNLOAD_URL, item.getDownloadPath());
        arguments.putString(FileDownloadDialogFragment.EXTRA_FILE_SAVE_PATH, item.getMansionId());
        downloadCloudTourFragment.setArguments(arguments);
        return downloadCloudTourFragment;
    }

    /**
     * Refreshes the selection fragment so the card shows the finished download, then replays the
     * start-tour action for the same card with the stored callback, so the tour begins without
     * another tap.
     */
    public void onDownloadComplete() {
        Fragment fragment = getTopFragment();
        if (fragment != null && fragment instanceof SelectionFragment) {
            ((SelectionFragment) fragment).refreshFragment();
        }
        if (selectedCardItem != null) {
            onCardActionItemClick(selectedCardItem, ACTION_START_TOUR, inAppPurchaseCallback);
        }
    }

    /**
     * Walks the fragment manager's list backward, starting one entry before the last, and returns
     * the first non-null fragment it meets, or null if none is found.
     */
    private Fragment getTopFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (int i = fragmentList.size() - 2; i >= 0; i--) {
            Fragment f = fragmentList.get(i);
            if (f != null) {
                return f;
            }

        }
        return null;
    }

	/**
	 * Shows the password dialog so the user can unlock the given card item.
	 */
	private void presentUserWithPasswordEntryScreen(final SelectionCardItem cardItem, final String[] passwords) {
		// The OK button stays disabled until at least four characters are typed. On OK, the
		// presenter checks the text against the given passwords: a match marks the card as
		// validated and closes the dialog, while a mismatch shows the wrong-password text and
		// leaves the dialog open for another try.
		LayoutInflater inflater = LayoutInflater.from(this);
		final ViewGroup passwordEntryAlertDialogView = (ViewGroup) inflater.inflate(R.layout.password_entry_dialog,
																		  			null);
		// Buttons
		final Button cancel = passwordEntryAlertDialogView.findViewById(R.id.enter_password_cancel);
		final Button ok = passwordEntryAlertDialogView.findViewById(R.id.enter_password_ok);

		// Edit text box for entering password
		final EditText passwordEditText = passwordEntryAlertDialogView.findViewById(R.id.passwordEdit);
		final TextView wrongPasswordText = passwordEntryAlertDialogView.findViewById(R.id.wrong_password_text);

		// Build the dialog to show within our activity
		AlertDialog.Builder passwordAlertDialogBuilder = new AlertDialog.Builder(this);
		passwordAlertDialogBuilder.setView(passwordEntryAlertDialogView);
		final Dialog passwordEntryAlert = passwordAlertDialogBuilder.create();
		passwordEntryAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Starts disabled; the text watcher below enables it once the text is four or more
		// characters long.
		ok.setEnabled(false);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden first so the wrong-password text is not hidden behind it.
				hideSoftKeyboard(v);
				boolean validPassword = false;
				if (passwordEditText != null
					&& !TextUtils.isEmpty(passwordEditText.getText())
					&& selectionHomePresenter.isValidPassword(passwordEditText.getText().toString(), passwords)) {
					validPassword = true;
				}
				// Changes the UI according to the password check
				if (validPassword) {
					// Reporting success to the presenter before dismissing lets it update the card
					// as soon as the dialog closes.
					selectionHomePresenter.updatePasswordValidation(cardItem, true);
					passwordEntryAlert.dismiss();
				} else {
                    if (wrongPasswordText != null) {
                        wrongPasswordText.setVisibility(View.VISIBLE);
                    }
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(v);
				passwordEntryAlert.dismiss();
			}
		});

		passwordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The check runs on each edit: "abc" leaves OK disabled, "abcd" enables it, and
				// deleting back to three characters disables it again.
				if (s != null && s.toString().length() >= 4) {
					ok.setEnabled(true);
				} else {
					ok.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Same guarded transparent-background setup as the welcome popup.
		if (passwordEntryAlert.getWindow() != null) {
			passwordEntryAlert.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getBaseContext
					(), android.R.color.transparent)));
			passwordEntryAlert.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		passwordEntryAlert.show();
	}

	/**
	 * Uses the window token of the given view to close the keyboard; a null view or a missing
	 * input service means nothing happens.
	 */
	public void hideSoftKeyboard(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

    /**
     * Even when billing cannot be set up, the error is shown and the selection view is still
     * built, so tours can be browsed without purchase data.
     */
    @Override
    public void onIapInitializationFailed() {
        complain("Problem setting up in-app billing ");
        showProgress(false);
        selectionHomePresenter.initializeSelectionView();
    }

    @Override
    public void onIapQueryFailed() {
        complain(getString(R.string.error_buy_tour));
        showProgress(false);
        selectionHomePresenter.initializeSelectionView();
    }

    @Override
    public void onIapQuerySuccess(Inventory inventory) {
        List<TTour> applicationTours = ((SmartMansionApplication) getApplication()).getSmartMansionApp()
                .getApplicationTours();

        for (TTour tour : applicationTours) {
            // Check if the user bought this mansion
            boolean userBoughtMansion = false;

            Purchase basicMansionPurchase = inventory.getPurchase(tour.getTourSkuName());
            if (basicMansionPurchase != null && verifyDeveloperPayload(basicMansionPurchase)) {
                userBoughtMansion = true;
            }

            Log.d(LOG_TAG, "User is " + (userBoughtMansion ? " PREMIUM " : " NOT PREMIUM ")
                    + tour.getName() + " User");
            tour.setLicenseAvailable(userBoughtMansion);
        }

        Log.d(LOG_TAG, "Initial inventory query finished; enabling main UI.");
        showProgress(false);
        selectionHomePresenter.initializeSelectionView();
    }

    @Override
    public void onIapPurchaseFailed() {
        showProgress(false);
		complain(getString(R.string.error_buy_tour));
	}

    @Override
    public void onIapPurchaseSuccess(Purchase purchase) {
        showProgress(false);
		String thankYouMessage = "";
        List<TTour> applicationTours = ((SmartMansionApplication) getApplication()).getSmartMansionApp()
                .getApplicationTours();

        for (TTour tour : applicationTours) {
            Log.d(LOG_TAG, "Purchase is with " + purchase.getSku() + " tour sku details are "
                    + tour.getTourSkuName());

			if (TextUtils.equals(purchase.getSku(), tour.getTourSkuName())) {
                tour.setLicenseAvailable(true);
				tour.setAutoDownloadNow(true);
				thankYouMessage = "Thank you for purchasing " + tour.getDisplayName() + "!";

				sendInAppPurchaseEventTracking("Purchase Tour Success", tour.getName());
			}
        }

		Toast.makeText(this, thankYouMessage, Toast.LENGTH_LONG).show();

        // Null when no card action or buyTour call has stored a callback yet, so the notification
        // is skipped in that case.
        if (inAppPurchaseCallback != null) {
			inAppPurchaseCallback.onPurchaseFinished();
		}
    }

    /**
     * One DialogFactory call either shows or hides the progress dialog depending on the flag, and
     * this activity is passed as its cancel listener.
     */
    private void showProgress(boolean show) {
        String message = getResources().getString(R.string.please_wait);
        dialogFactory.showProgressDialog(message, show, this, this);
    }

    /**
     * Logs the message at error level and then shows it to the user in a dialog.
     */
    private void complain(String message) {
        Log.e(LOG_TAG, "**** Complain with : " + message);
        alert(message);
    }

	/**
	 * The neutral button has no listener, so pressing it only closes the dialog.
	 */
	private void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(getString(R.string.popup_button_ok), null);
		Log.d(LOG_TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        Log.d(LOG_TAG, "Verify Developer Payload .. " + payload);
        return true;
    }

    /**
     * Receives cancellation of the progress dialog set up in showProgress.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(LOG_TAG, "onCancel called for progress dialog");
        dialog.dismiss();
        dialog.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // 2001: tour screen, 10001: in-app purchase flow
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK && data != null) {

            // The tour screen returns a buy flag together with the mansion id and tour name; only
            // a set flag starts the purchase flow, using the stored callback.
            boolean isBuyClicked = data.getBooleanExtra(
                    "extra_tour_buy_command", false);
			String mansionId = data.getStringExtra("SelectedMansion");
			String tourName = data.getStringExtra("SelectedTour");

            if (isBuyClicked) {
                Log.d(LOG_TAG, "Purchase tour button clicked on either Tour or Floor Map Screen, " +
                        "start purchase flow");
				buyTour(mansionId, tourName, inAppPurchaseCallback);
            } else {
                Log.d(LOG_TAG, "Do not buy tour");
            }
        } else if (requestCode == 10001) {
            // The presenter gets the purchase result first; the superclass sees it only when the
            // presenter reports it unhandled. Request codes other than these two are not passed
            // on.
            if (!selectionHomePresenter.handleActivityResult(requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

	/**
	 * Looks up the tour by mansion id and tour name. If it is found, the callback is stored and a
	 * purchase starts for its SKU. If not, the callback's onPurchaseFinished runs straight away,
	 * so the caller's finishing step still happens.
	 */
	public void buyTour(String mansionId, String tourName, InAppPurchaseCallback callback) {
		TTour tour = ((SmartMansionApplication) getApplication()).getSmartMansionApp().getMansionTour(mansionId,
                tourName
        );
        if (tour != null) {
            inAppPurchaseCallback = callback;
            selectionHomePresenter.onBuyTourSelected(tour.getTourSkuName());
        } else {
            callback.onPurchaseFinished();
        }
    }

	@Override
	public void visitSelectedTour(SelectionCardItem cardItem) {
	}

	/**
	 * The presenter is asked only when the runnable runs, so the popup appears only if the
	 * presenter still reports it as due at that time.
	 */
	private final Runnable showWelcomePopup = new Runnable() {
		@Override
		public void run() {
            FileLog.d(LOG_TAG, " showWelcomePopup.run()");
			if (selectionHomePresenter.shouldDisplayWelcomePopup()) {
				showWelcomePopupForFirstUse();
			}
		}
	};
}
