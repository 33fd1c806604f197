/*
 * Drives the online profile screen: onStart sets up the layout and its buttons and, when the
 * connection manager reports a connection, sends action 11 if the stored name still equals
 * MESSAGE_TEXT_YOU, otherwise action 10. Requests are queued on the shared ServerDataModel behind
 * a header from getSystemBytes. Replies come back through onReceiveData, which switches on the
 * header's second byte. An 11 reply either opens the registration dialog or stores the name and
 * sends 10. The dialog sends 12, a successful 12 reply also sends 10, and the 10 reply fills the
 * statistic views. The UserModel and SettingsManager singletons keep the name and counts between
 * screens.
 */
package yahtzee.reznic.net.onlinemodule;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import framework.reznic.net.module.AbstractModule;
import framework.reznic.net.online.ClientNIO;
import framework.reznic.net.online.ManagerNIO;
import framework.reznic.net.online.ServerDataModel;
import framework.reznic.net.utils.ConstantsAPI;
import framework.reznic.net.utils.DateUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import yahtzee.reznic.net.R;
import yahtzee.reznic.net.YahtzyActivity;
import yahtzee.reznic.net.managers.OpenFeintManager;
import yahtzee.reznic.net.managers.SettingsManager;
import yahtzee.reznic.net.objects.UserModel;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.StringsFromResource;
import yahtzee.reznic.net.utils.Utils;

/**
 * Receives the manager's network callbacks while the profile screen is up; onStart must run before
 * any reply arrives, because onReceiveData writes to the view fields that onStart looks up.
 */
public class ProfileModule extends AbstractModule {

    /**
     * Passed as the ad unit identifier to whichever AdView loadAds builds.
     */
    private static final String MY_AD_UNIT_ID_PUBLISHER = "YOUR_AD_UNIT_ID";
    private SettingsManager settingsManager = SettingsManager.getInstance();
    private UserModel model = UserModel.getInstance();
    private YahtzyActivity activity;
    /**
     * Set in onStart and replaced in connected; sendDataToServer queues every request on it, so it
     * must be set before the first send.
     */
    protected ServerDataModel serverModel;
    private Dialog dialog;
    private Button back;
    private Button play;
    private TextView profileStatistics;
    private TextView profilePlayerName;
    private TextView profileTotalGames;
    private TextView profileTotalGamesValue;
    private TextView profileWins;
    private TextView profileWinsValue;
    private TextView profileLoses;
    private TextView profileLosesValue;
    /**
     * Holds the name taken from the dialog (or returned in an 11 reply), so that both the 12
     * request and its later reply use the same value.
     */
    private String name;
    /**
     * Created and attached in loadAds and destroyed in onStop.
     */
    private AdView adView;

    public ProfileModule(YahtzyActivity activity) {
        this.activity = activity;
    }

    @Override
    public ProfileModule onStart(ServerDataModel serverModel) {
        this.serverModel = serverModel;
        // Marks the profile as the current view, then sets its layout; every findViewById below
        // depends on this layout being in place.
        activity.setCurrentView(ConstantsAPI.CURRENT_VIEW.PROFILE);
        activity.setContentView(R.layout.profile_view);

        if (activity.getManagerNIO() != null) {
            // Drops any data the manager still holds before this module starts handling replies.
            activity.getManagerNIO().clearReceivedData();
        }

        profileStatistics = (TextView) activity.findViewById(R.id.profile_statistic_textview);
        profileStatistics.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
        profilePlayerName = (TextView) activity.findViewById(R.id.profile_name_textview);
        profilePlayerName.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
        profileTotalGames = (TextView) activity.findViewById(R.id.profile_totalgames_textview);
        profileTotalGames.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
        profileTotalGamesValue = (TextView) activity.findViewById(R.id.profile_totalgames_value_textview);
        profileTotalGamesValue.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
        profileWins = (TextView) activity.findViewById(R.id.profile_wins_textview);
        profileWins.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
        profileWinsValue = (TextView) activity.findViewById(R.id.profile_wins_value_textview);
        profileWinsValue.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
        profileLoses = (TextView) activity.findViewById(R.id.profile_loses_textview);
        profileLoses.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
        profileLosesValue = (TextView) activity.findViewById(R.id.profile_loses_value_textview);
        profileLosesValue.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);

        Button heyzapBtn = (Button) activity.findViewById(R.id.profile_heyzap_btn);
        heyzapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClickHeyzapAction();
            }
        });
        Button facebookBtn = (Button) activity.findViewById(R.id.profile_facebook_btn);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClickFacebookAction();
            }
        });
        Button twitterBtn = (Button) activity.findViewById(R.id.profile_twitter_btn);
        twitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClickTwitterAction();
            }
        });
        Button shareBtn = (Button) activity.findViewById(R.id.profile_share_btn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClickShareAction();
            }
        });
        Button openFeintBtn = (Button) activity.findViewById(R.id.profile_openfeint_btn);
        openFeintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClickOpenFeintAction();
            }
        });
        Button feedBackBtn = (Button) activity.findViewById(R.id.profile_feedback_btn);
        feedBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClickFeedBackAction();
            }
        });


        // The play button hands the manager's callbacks to a new RoomModule after playing the
        // click sound.
        play = (Button) activity.findViewById(R.id.profile_play_btn);
        play.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YahtzyActivity.mediaPlayer.start();
                activity.getManagerNIO().setModule(new RoomModule(activity));
            }
        });
        back = (Button) activity.findViewById(R.id.profile_menu_btn);
        back.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YahtzyActivity.mediaPlayer.start();
                // Sends a synthetic back key-down event, so the button follows the activity's own
                // back-key handling.
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });

        // Requests go out only while connected; otherwise connected() makes the same 11-or-10
        // choice once the link is up. Cached UserModel values are shown first, so the screen keeps
        // the last known counts until the 10 reply replaces them.
        if (activity.getManagerNIO().isConnected()) {
            if (Utils.isNotEmpty(model.getUserName())) {
                profilePlayerName.setText(model.getUserName());
                profileLosesValue.setText(String.valueOf(model.getLoses()));
                profileTotalGamesValue.setText(String.valueOf(model.getTotalGames()));
                profileWinsValue.setText(String.valueOf(model.getWins()));
            }

            // 11: register a new user, 10: request own profile information
            if (settingsManager.getUserName().equalsIgnoreCase(StringsFromResource.MESSAGE_TEXT_YOU)) {
                sendDataToServer((byte) 11);
            } else {
                sendDataToServer((byte) 10);
            }
        }

        // Ads load whether or not a connection exists.
        loadAds();
        return this;
    }

    @Override
    public byte[] getSystemBytes(byte action) {
        // The header is HEADER_LENGTH bytes with only the first two set and the rest left zero;
        // for action 10 it reads KIND_COMMAND, 10, 0, 0 and so on. HEADER_LENGTH must be at least
        // 2.
        byte[] rez = new byte[ClientNIO.HEADER_LENGTH];
        rez[0] = ManagerNIO.KIND_COMMAND;
        rez[1] = action;

        return rez;
    }

    @Override
    public boolean onReceiveData(byte[] data) {
        // The progress dialog opened by onRequestStart is closed for every reply, before any
        // parsing.
        activity.dismissProgressDialog();

        // Splits the packet into header and body. For a packet of HEADER_LENGTH + 20 bytes,
        // newData gets the last 20 bytes and systemData the first HEADER_LENGTH. The packet must
        // hold at least HEADER_LENGTH bytes.
        byte[] newData = new byte[data.length - ClientNIO.HEADER_LENGTH];
        System.arraycopy(data, ClientNIO.HEADER_LENGTH, newData, 0, newData.length);

        byte[] systemData = new byte[ClientNIO.HEADER_LENGTH];
        System.arraycopy(data, 0, systemData, 0, systemData.length);

        // The body is decoded with the platform default charset and parsed as JSON text in the
        // cases below.
        String sdata = new String(newData);
        Utils.logI(getClass(), ">>PM " + Utils.getInstance().debugReceiveData(data));
        try {
            // Returns true for codes this module handles and stays on. It returns false for 21,
            // after the module has been switched, and also for unknown codes and for parse
            // failures.
            switch (systemData[1]) {
                // user information
                case 10: {

                    // Reads na, tp, ws and ls. A missing key throws JSONException, which is logged
                    // and returns false, and any setters already called keep their new values.
                    JSONObject jo = new JSONObject(sdata);
                    model.setUserName(jo.getString("na"));
                    model.setTotalGames(jo.getInt("tp"));
                    model.setWins(jo.getInt("ws"));
                    model.setLoses(jo.getInt("ls"));

                    profilePlayerName.setText(model.getUserName());
                    profileLosesValue.setText(String.valueOf(model.getLoses()));
                    profileTotalGamesValue.setText(String.valueOf(model.getTotalGames()));
                    profileWinsValue.setText(String.valueOf(model.getWins()));

                    // Only one alert is shown. If the server's av is above the installed version
                    // (for example 5 against 4), the update alert appears. Otherwise, the buy-full
                    // alert appears only while getLiteDate is positive.
                    if (jo.getInt("av") > activity.getAPKVersion()) {
                        activity.showAlertDialog(ConstantsAPI.DIALOG_TYPE.UPDATE, StringsFromResource.TITLE_INFO,
                                StringsFromResource.ALERT_MESSAGE_UPDATE_AVAILABLE);
                    } else {
                        if (settingsManager.getLiteDate() > 0) {

                            // The lite date is turned into readable text by DateUtils and inserted
                            // into the BUY_FULL_MESSAGE_LITE format string.
                            String st = String.format(StringsFromResource.BUY_FULL_MESSAGE_LITE, DateUtils.formatDataDiffs(settingsManager.getLiteDate()));
                            activity.showAlertDialog(ConstantsAPI.DIALOG_TYPE.BUY_FULL_VERSION, StringsFromResource.TITLE_INFO, st);
                        }
                    }
                    // Passes the fresh win count to the achievement check for online wins.
                    OpenFeintManager.getInstance().checkToUnlock(OpenFeintManager.AchievementType.ONLINE_WINS_COUNT, model.getWins(), true);

                    return true;
                }
                // name registered for this device, or "null" if none
                case 11: {
                    // Kept in the field as well, so the else branch and any later step use the
                    // same string.
                    name = new JSONObject(sdata).getString("na");

                    // The server signals no registration with the literal text "null", compared
                    // without regard to case, not with a JSON null; this opens the dialog with no
                    // error.
                    if ("null".equalsIgnoreCase(name)) {
                        showRegisterDialog(null);
                    } else {
                        UserModel.getInstance().setUserName(name);
                        settingsManager.setUserName(name);
                        // Once the name is stored in both singletons, the profile request can send
                        // it as na.
                        sendDataToServer((byte) 10);
                    }
                    return true;
                }
                // result of saving the chosen name
                case 12: {
                    JSONObject jo = new JSONObject(sdata);
                    // On st true, the name the dialog put in the field is saved in both places,
                    // and the profile is requested. On false, the dialog opens again with the
                    // in-use error on the editor.
                    if (jo.getBoolean("st")) {
                        settingsManager.setUserName(name);
                        UserModel.getInstance().setUserName(name);
                        sendDataToServer((byte) 10);
                    } else {
                        showRegisterDialog(StringsFromResource.ERROR_MESSAGE_NAME_IS_ALREADY_IN_USE);
                    }

                    return true;
                }
                // error message from the server
                case 100:
                    activity.dismissProgressDialog();
                    JSONObject obj = new JSONObject(sdata);
                    // A reply without "er" is still reported as handled, with no toast shown.
                    if (obj.has("er")) {
                        Toast.makeText(activity, obj.getString("er"), Toast.LENGTH_LONG).show();
                    }
                    return true;
                // These codes are accepted and ignored so that they count as handled while the
                // profile is shown.
                case 25:
                case Constants.ACTION_GAME_ROLL:
                case Constants.ACTION_GAME_HOLD:
                    return true;

                case Constants.ACTION_GAME_SELECT_COMBINATION:
                    return true;
                // room joined
                case 21: {
                    Utils.logI(getClass(), "redirect to GameView ");
                    // The user is marked online before the manager moves to GameModule; false is
                    // then returned, although the reply was acted on.
                    this.model.setOnline(true);
                    activity.getManagerNIO().setModule(new GameModule(activity));
                    return false;
                }
            }
        } catch (JSONException e) {
            // Both catch paths only log and fall through to return false.
            Utils.logE(getClass(), e, "JSONException");
        } catch (Exception e) {
            Utils.logE(getClass(), e, "Exception");
        }
        return false;
    }


    public void loadAds() {
        AdRequest adRequest = new AdRequest();
        adRequest.setTesting(true);

        Resources res = activity.getResources();
        Set<String> set = new HashSet<String>();
        String data = res.getString(R.string.ads_keywords);
        // Keywords come from a comma-separated string resource. StringTokenizer skips empty
        // tokens, so "a,,b" yields a and b, and spaces are kept, so "a, b" yields "a" and " b".
        // The set drops repeated keywords.
        StringTokenizer token = new StringTokenizer(data, ",");
        while (token.hasMoreElements()) {
            String keyword = token.nextToken();
            if (keyword != null) {
                set.add(keyword);
            }
        }
        adRequest.setKeywords(set);

        // The ads_size integer resource picks the format: 1 gives IAB_BANNER, 2 gives
        // IAB_LEADERBOARD, and any other value gives BANNER.
        switch (res.getInteger(R.integer.ads_size)) {
            case 1:
                adView = new AdView(activity, AdSize.IAB_BANNER, MY_AD_UNIT_ID_PUBLISHER);
                Utils.logI(getClass(), "ads size: IAB_BANNER");
                break;
            case 2:
                adView = new AdView(activity, AdSize.IAB_LEADERBOARD, MY_AD_UNIT_ID_PUBLISHER);
                Utils.logI(getClass(), "ads size: IAB_LEADERBOARD");
                break;
            default:
                adView = new AdView(activity, AdSize.BANNER, MY_AD_UNIT_ID_PUBLISHER);
                Utils.logI(getClass(), "ads size: BANNER");
                break;
        }

        LinearLayout ll = (LinearLayout) activity.findViewById(R.id.profile_top_layout);
        adView.setVisibility(View.VISIBLE);
        // Inserted at index 0, so the ad is the first child of the top layout, above the views
        // from the layout file.
        ll.addView(adView, 0);

        // Requests from these device hashes are served test ads.
        adRequest.addTestDevice("EECE97F3BFEA4C0A26190E21BF101B83");
        adRequest.addTestDevice("A19EB86A088E5842F473A6BE294E77BD");
        adRequest.addTestDevice("2AA8AF81F7E234AA5FF7BF2CE99A166D");
        adRequest.addTestDevice("2A751413C087BE36337651DBDCF778A7");
        adRequest.addTestDevice("CF950D73EE7D05BD640A5CF2A971D4F6");

        // Every callback only logs; ad events never change screen state.
        adView.setAdListener(new AdListener() {
            @Override
            public void onDismissScreen(Ad arg0) {
                Utils.logD(getClass(), "onDismissScreen");
            }

            @Override
            public void onLeaveApplication(Ad arg0) {
                Utils.logD(getClass(), "onLeaveApplication");
            }

            @Override
            public void onPresentScreen(Ad arg0) {
                Utils.logD(getClass(), "onPresentScreen");
            }

            @Override
            public void onReceiveAd(Ad arg0) {
                Utils.logD(getClass(), "Did Receive Ad");
            }

            @Override
            public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode errorCode) {
                Utils.logD(getClass(), "failed to receive ad (" + errorCode + ")");
            }
        });

        // The listener is attached before loading, so each callback for this request is logged.
        adView.loadAd(adRequest);
    }

    /**
     * Builds and shows the name registration dialog. A null message opens it with no error; the 12
     * failure path passes the in-use text, which appears as the editor's error. The dialog cannot
     * be cancelled with back, so only OK or Cancel close it.
     */
    private void showRegisterDialog(String message) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_register, null);

        final EditText nameEditor = (EditText) layout.findViewById(R.id.name_editor);
        nameEditor.setError(message);

        final Button okBtn = (Button) layout.findViewById(R.id.register_okBtn);
        okBtn.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
        final Button cancelBtn = (Button) layout.findViewById(R.id.register_cancelBtn);
        cancelBtn.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
        TextView registerTitle = (TextView) layout.findViewById(R.id.register_title_dialog);
        registerTitle.setTypeface(YahtzyActivity.FONT_PENTHOUSE_SERIAL_MEDIUM);
        TextView enterName = (TextView) layout.findViewById(R.id.register_name);
        enterName.setTypeface(YahtzyActivity.FONT_PENTHOUSE_SERIAL_MEDIUM);

        // A new Dialog is stored in the field on each call, replacing the old reference, so that
        // onStop can dismiss whichever one is current.
        dialog = new Dialog(activity, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(false);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Checks the name on each edit: first the length against MINIMAL_NAME_LENGTH and
        // MAXIMAL_NAME_LENGTH, then the pattern. OK is enabled only when both pass. A name one
        // character shorter than the minimum disables OK and shows the too-short error.
        nameEditor.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                int length = s.length();
                if (length >= Constants.MINIMAL_NAME_LENGTH && length <= Constants.MAXIMAL_NAME_LENGTH) {
                    if (s.toString().matches(Constants.NAME_REGULAR_EXPRESION)) {
                        okBtn.setEnabled(true);
                        nameEditor.setError(null);
                    } else if (!s.toString().matches(Constants.NAME_REGULAR_EXPRESION)) {
                        okBtn.setEnabled(false);
                        nameEditor.setError(StringsFromResource.ERROR_MESSAGE_NAME_NOT_MATCH);
                    }
                } else {
                    okBtn.setEnabled(false);
                    if (length > Constants.MAXIMAL_NAME_LENGTH) {
                        nameEditor.setError(StringsFromResource.ERROR_MESSAGE_NAME_TO_LONG);
                    } else if (length < Constants.MINIMAL_NAME_LENGTH) {
                        nameEditor.setError(StringsFromResource.ERROR_MESSAGE_NAME_TO_SHORT);
                    }
                }
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The in-use error from the server is cleared as soon as the user edits the name;
				// the check compares the error text with the resource string.
				if (nameEditor.getError() != null
						&& StringsFromResource.ERROR_MESSAGE_NAME_IS_ALREADY_IN_USE.equals(nameEditor.getError().toString())) {
					nameEditor.setError(null);
				}
				int length = s.length();
				// Only in-range lengths are handled here; afterTextChanged, which runs after this
				// for the same edit, handles the too-long and too-short cases.
				if (length >= Constants.MINIMAL_NAME_LENGTH && length <= Constants.MAXIMAL_NAME_LENGTH) {
					if (s.toString().matches(Constants.NAME_REGULAR_EXPRESION)) {
						okBtn.setEnabled(true);
						nameEditor.setError(null);
					} else {
						okBtn.setEnabled(false);
						nameEditor.setError(StringsFromResource.ERROR_MESSAGE_NAME_NOT_MATCH);
					}
				}
			}
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YahtzyActivity.mediaPlayer.start();

                // Stored in the field, not a local, so that the 12 request and the 12 reply can
                // both use it.
                name = nameEditor.getText().toString();

                int length = name.length();
                // The same checks run again on click, so a name that fails length or pattern is
                // never sent even if the button was enabled.
                if (length >= Constants.MINIMAL_NAME_LENGTH && length <= Constants.MAXIMAL_NAME_LENGTH) {
                    if (name.matches(Constants.NAME_REGULAR_EXPRESION)) {
                        // The dialog closes before 12 is sent; a failed 12 reply opens a fresh one
                        // through showRegisterDialog.
                        dialog.dismiss();
                        sendDataToServer((byte) 12);
                        nameEditor.setError(null);
                    } else if (!name.matches(Constants.NAME_REGULAR_EXPRESION)) {
                        nameEditor.setError(StringsFromResource.ERROR_MESSAGE_NAME_NOT_MATCH);
                        okBtn.setEnabled(false);
                    }
                } else {
                    okBtn.setEnabled(false);
                    if (length > Constants.MAXIMAL_NAME_LENGTH) {
                        nameEditor.setError(StringsFromResource.ERROR_MESSAGE_NAME_TO_LONG);
                    } else if (length < Constants.MINIMAL_NAME_LENGTH) {
                        nameEditor.setError(StringsFromResource.ERROR_MESSAGE_NAME_TO_SHORT);
                    }
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YahtzyActivity.mediaPlayer.start();
                dialog.dismiss();
                // Cancel saves nothing. The stored name stays unchanged, so the next connection
                // takes the 11 path again if it still equals MESSAGE_TEXT_YOU.
                activity.showMenu();
            }
        });
        // Showing a dialog on a finishing activity is skipped.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void sendDataToServer(byte operation) {
        try {
        switch (operation) {

            // request own profile information
            case 10:
                    JSONObject o = new JSONObject();
                    // The profile request sends the locally stored name together with the device
                    // id.
                    o.put("na", settingsManager.getUserName());
                    o.put("id", Constants.DEVICE_ID);

                    byte[] system = getSystemBytes((byte) 10);
                    serverModel.addMessage(system, o.toString());

                break;
            // ask for the name registered for this device
            case 11:
                    JSONObject object = new JSONObject();
                    object.put("id", Constants.DEVICE_ID);
                    serverModel.addMessage(getSystemBytes((byte) 11), object.toString());

                break;
            // save the chosen name
            case 12:
                    JSONObject data = new JSONObject();
                    // Sends the field set by the OK click; the matching 12 reply commits this same
                    // value.
                    data.put("na", name);
                    serverModel.addMessage(
                            getSystemBytes((byte) 12), data.toString());

                break;
        }

        } catch (JSONException e) {
            Utils.logE(getClass(), e, "sendDataToServer(" + operation + ")");
        }
    }

    @Override
    public void onStop() {
        // The dialog is dismissed while it is showing, also when the activity finishes.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The ad view is destroyed only if loadAds created it.
        if (adView != null) adView.destroy();
    }

    @Override
    public void onPostExecute(Integer result) {
    }

    @Override
    public void connected(ServerDataModel serverDataModel) {
        // Replaces the server model and repeats onStart's choice, because onStart sends nothing
        // while disconnected.
        this.serverModel = serverDataModel;
        Utils.logI(getClass(), "PM connected");
        activity.dismissProgressDialog();
        activity.dismissAlertDialog();
        if (settingsManager.getUserName().equalsIgnoreCase(StringsFromResource.MESSAGE_TEXT_YOU)) {
            sendDataToServer((byte) 11);
        } else {
            sendDataToServer((byte) 10);
        }
    }

    @Override
    public String toString() {
        return "ProfileModule";
    }

    @Override
    public boolean isOnline() {
        return model.isOnline();
    }

    @Override
    public void onRequestStart(byte requestType) {
        // Only the three profile requests open the waiting dialog; onRequestFinish and
        // onReceiveData close it.
        switch (requestType) {
            case 10:
            case 11:
            case 12:
                activity.showProgressDialog(ConstantsAPI.PROGRESS_DIALOG_TYPE.WAITING);
                break;
        }

    }

    @Override
    public void onRequestFinish(byte code) {
        // Closes the dialog for any request code, including codes that never opened one.
        activity.dismissProgressDialog();
    }
}
