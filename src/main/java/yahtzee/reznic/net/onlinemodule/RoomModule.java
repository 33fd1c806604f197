/*
 * Drives the online lobby screen, where the player can create, join, refresh or leave rooms, and
 * exchanges command messages with the server about them. Outgoing requests go through
 * sendDataToServer, which builds a header with getSystemBytes and queues it on serverModel, with a
 * JSON body where the action needs one. Replies arrive in onReceiveData, which splits the header
 * from the body and switches on the action byte at header position 1. The selected room in the
 * shared UserModel links the two sides: it is set before a create or join request and read back
 * when the server answers a join or leave. A successful join, or a redirect from the server, hands
 * the connection to a new GameModule, and the reply handlers use views that onStart looks up, so
 * onStart must run first.
 */
package yahtzee.reznic.net.onlinemodule;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import framework.reznic.net.module.AbstractModule;
import framework.reznic.net.online.ClientNIO;
import framework.reznic.net.online.ManagerNIO;
import framework.reznic.net.online.ServerDataModel;
import framework.reznic.net.utils.ConstantsAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import yahtzee.reznic.net.R;
import yahtzee.reznic.net.YahtzyActivity;
import yahtzee.reznic.net.managers.SettingsManager;
import yahtzee.reznic.net.objects.Room;
import yahtzee.reznic.net.objects.RoomAdapter;
import yahtzee.reznic.net.objects.UserModel;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.StringsFromResource;
import yahtzee.reznic.net.utils.Utils;

public class RoomModule extends AbstractModule
{
  private TextView roomsTextView, onlineStatistics, roomsNameTextView, roomsPlayersTextView, roomsHostTextView, roomsTimeoutTextView;
  /**
   * Holds the create-room dialog so onStop can dismiss it if it is still on screen.
   */
  private Dialog dialog;
  private Button backBtn, createRoomBtn, refreshBtn;
  private ListView listView;
  /**
   * Replaced with a fresh empty adapter by setAdapter and set to null by onStop.
   */
  private RoomAdapter roomAdapter = null;
  private YahtzyActivity activity;
  /**
   * Shared singleton whose selected room carries the create and join state between requests and
   * replies.
   */
  private UserModel model = UserModel.getInstance();
  /**
   * Set by onStart and replaced by connected, so requests always go to the latest server model.
   */
  protected ServerDataModel serverModel;
  private SettingsManager settingsManager = SettingsManager.getInstance();

  public RoomModule(final YahtzyActivity activity)
  {
    this.activity = activity;
  }

  /**
   * The layout must be set before any findViewById call, and setAdapter must run before the first
   * list request, because the list reply clears and refills roomAdapter; returns this so the
   * caller can chain.
   */
  @Override
  public RoomModule onStart(ServerDataModel serverModel)
  {
    this.serverModel = serverModel;
    activity.setCurrentView(ConstantsAPI.CURRENT_VIEW.ROOM);
    activity.setContentView(R.layout.rooms_view);
    // Clears any room left from an earlier visit, so the create button does not send a leave
    // request for it and a later join reply does not use it.
    model.setSelectedRoom(null);
    roomsNameTextView = (TextView) activity.findViewById(R.id.roomsview_name_textview);
    roomsNameTextView.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
    roomsPlayersTextView = (TextView) activity.findViewById(R.id.roomsview_players_textview);
    roomsPlayersTextView.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
    roomsHostTextView = (TextView) activity.findViewById(R.id.roomsview_host_textview);
    roomsHostTextView.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
    roomsTimeoutTextView = (TextView) activity.findViewById(R.id.roomsview_timeout_textview);
    roomsTimeoutTextView.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
    roomsTextView = (TextView) activity.findViewById(R.id.roomsview_rooms_textview);
    roomsTextView.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);

    createRoomBtn = (Button) activity.findViewById(R.id.roomsview_create_btn);
    createRoomBtn.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
    createRoomBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(final View view)
      {
        YahtzyActivity.mediaPlayer.start();
        // Creating replaces the selection, so a room the player already holds is released first
        // with a leave request.
        if (model.getSelectedRoom() != null)
        {
          // leave the previously selected room first
          sendDataToServer((byte) 4);
        }
        showCreateRoomDialog();

      }
    });

    backBtn = (Button) activity.findViewById(R.id.roomsview_back_btn);
    backBtn.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
    backBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(final View view)
      {
        YahtzyActivity.mediaPlayer.start();
        activity.showProfileView();
      }
    });
    refreshBtn = (Button) activity.findViewById(R.id.roomsview_refresh_btn);
    refreshBtn.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
    refreshBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(final View view)
      {
        YahtzyActivity.mediaPlayer.start();
        // Action 1 asks for the room list; its reply, handled in onReceiveData, rebuilds the list
        // and the online counts.
        sendDataToServer((byte) 1);
      }
    });
    listView = (ListView) activity.findViewById(R.id.roomsview_listview);
    setAdapter();
    sendDataToServer((byte) 1);

    onlineStatistics = (TextView) activity.findViewById(R.id.rooms_online_info);
    onlineStatistics.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
    return this;
  }
  /**
   * Only bytes 0 and 1 are filled; the remaining header bytes stay zero unless the caller sets
   * them, as the create-room request does with positions 2 and 3.
   */
  @Override
  public byte[] getSystemBytes(byte action)
  {
    // 5-byte header: request type, action, then action parameters
    byte[] rez = new byte[ClientNIO.HEADER_LENGTH];
    rez[0] = ManagerNIO.KIND_COMMAND;
    rez[1] = action;
    return rez;
  }
  /**
   * Builds the create-room dialog; the same length and pattern rules are applied in onTextChanged,
   * afterTextChanged and the OK handler, and only a name that passes all of them reaches the
   * server.
   */
  public void showCreateRoomDialog()
  {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.dialog_create_room, null);
    final EditText roomName = (EditText) layout.findViewById(R.id.room_name);
    final Button okBtn = (Button) layout.findViewById(R.id.create_ok_btn);
    okBtn.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
    // OK stays disabled until the watcher accepts the name, so an empty field cannot be submitted.
    okBtn.setEnabled(false);
    Button cancelBtn = (Button) layout.findViewById(R.id.create_cancel_btn);
    cancelBtn.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
    dialog = new Dialog(activity, R.style.CustomDialogTheme);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(layout);
    dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    TextView enterRoomName = (TextView) dialog.findViewById(R.id.room_name_tv);
    enterRoomName.setTypeface(YahtzyActivity.FONT_PENTHOUSE_SERIAL_MEDIUM);
    TextView selectPlayerNumber = (TextView) dialog.findViewById(R.id.players_count_tv);
    selectPlayerNumber.setTypeface(YahtzyActivity.FONT_PENTHOUSE_SERIAL_MEDIUM);
    TextView moveTime = (TextView) dialog.findViewById(R.id.time_out_tv);
    moveTime.setTypeface(YahtzyActivity.FONT_PENTHOUSE_SERIAL_MEDIUM);
    TextView dialogTitle = (TextView) dialog.findViewById(R.id.create_room_title);
    dialogTitle.setTypeface(YahtzyActivity.FONT_PENTHOUSE_SERIAL_MEDIUM);
    final Spinner numSpinner = (Spinner) layout.findViewById(R.id.num_players_spinner);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.room_players,
        R.layout.spinner_text_view);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    numSpinner.setAdapter(adapter);

    final Spinner timeSpinner = (Spinner) layout.findViewById(R.id.time_spiner);
    ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(activity, R.array.room_time,
        R.layout.spinner_text_view);
    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    timeSpinner.setAdapter(adapter2);

    roomName.addTextChangedListener(new TextWatcher()
    {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // This callback only enables or disables OK for names in range and clears any error;
        // out-of-range names are left to afterTextChanged.
        int length = s.length();
        if (length >= Constants.MINIMAL_ROOM_NAME_LENGTH && length <= Constants.MAXIMAL_ROOM_NAME_LENGTH)
        {
          if (s.toString().matches(Constants.ROOM_NAME_REGULAR_EXPRESION))
          {
            okBtn.setEnabled(true);
            roomName.setError(null);
          }
          else
          {
            okBtn.setEnabled(false);
            roomName.setError(null);
          }

        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // Runs after onTextChanged for the same edit, so its state and error message are the ones
        // left on screen; a name one character shorter than MINIMAL_ROOM_NAME_LENGTH disables OK
        // and shows the too-short error.
        int length = s.length();
        if (length < Constants.MINIMAL_ROOM_NAME_LENGTH || length > Constants.MAXIMAL_ROOM_NAME_LENGTH)
        {
          okBtn.setEnabled(false);
          if (length > Constants.MAXIMAL_ROOM_NAME_LENGTH)
          {
            roomName.setError(StringsFromResource.ERROR_MESSAGE_ROOM_NAME_TO_LONG);
          }
          else if (length < Constants.MINIMAL_ROOM_NAME_LENGTH)
          {
            roomName.setError(StringsFromResource.ERROR_MESSAGE_ROOM_NAME_TO_SHORT);
          }
        }
        else if (s.toString().matches(Constants.ROOM_NAME_REGULAR_EXPRESION))
        {
          okBtn.setEnabled(true);
          roomName.setError(null);
        }
        else if (!s.toString().matches(Constants.ROOM_NAME_REGULAR_EXPRESION))
        {
          okBtn.setEnabled(false);
          roomName.setError(StringsFromResource.ERROR_MESSAGE_ROOM_NAME_NOT_MATCH);
        }
      }
    });

    okBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        YahtzyActivity.mediaPlayer.start();
        String name = roomName.getText().toString();
        int length = name.length();
        // The name is checked again at click time with the same rules as afterTextChanged.
        if (length < Constants.MINIMAL_ROOM_NAME_LENGTH || length > Constants.MAXIMAL_ROOM_NAME_LENGTH)
        {
          okBtn.setEnabled(false);
          if (length > Constants.MAXIMAL_ROOM_NAME_LENGTH)
          {
            roomName.setError(StringsFromResource.ERROR_MESSAGE_ROOM_NAME_TO_LONG);
          }
          else if (length < Constants.MINIMAL_ROOM_NAME_LENGTH)
          {
            roomName.setError(StringsFromResource.ERROR_MESSAGE_ROOM_NAME_TO_SHORT);
          }
        }
        else if (name.matches(Constants.ROOM_NAME_REGULAR_EXPRESION))
        {
          dialog.dismiss();
          // Spinner entries come from the room_time and room_players arrays and are parsed as
          // numbers; the player count must fit in a byte.
          int time = Integer.valueOf(String.valueOf(timeSpinner.getSelectedItem()));
          byte num = Byte.valueOf(String.valueOf(numSpinner.getSelectedItem()));
          // Built with id 0 and stored as the selection so sendDataToServer(2) can read its name,
          // size and turn time.
          Room room = new Room(0, name, num, time);
          model.setSelectedRoom(room);
          sendDataToServer((byte) 2);
          roomName.setError(null);
        }
        else if (!name.matches(Constants.ROOM_NAME_REGULAR_EXPRESION))
        {
          roomName.setError(StringsFromResource.ERROR_MESSAGE_ROOM_NAME_NOT_MATCH);
          okBtn.setEnabled(false);
        }
      }
    });

    cancelBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        YahtzyActivity.mediaPlayer.start();
        dialog.dismiss();
      }
    });

    // Skips showing when the activity is closing, so no window is attached to it.
    if (!activity.isFinishing()) dialog.show();
  }

  /**
   * Starts with an empty list; a tapped row becomes the selected room and a join request (action
   * 3) is sent for it.
   */
  public void setAdapter()
  {
    roomAdapter = null;
    ArrayList<Room> rooms = new ArrayList<Room>();
    roomAdapter = new RoomAdapter(activity, R.layout.row, rooms);
    listView.setAdapter(roomAdapter);
    listView.setOnItemClickListener(new OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> adapter, final View arg1, int position, long arg3)
      {
        YahtzyActivity.mediaPlayer.start();
        Room room = (Room) adapter.getAdapter().getItem(position);
        if (room != null)
        {
          model.setSelectedRoom(room);
          sendDataToServer((byte) 3);
        }
      }
    });
    listView.setOnItemSelectedListener(new OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3)
      {
        // Gives the row that gains selection focus a plain background.
        view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.no_border_lyout));
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0)
      {
      }
    });
  }

  /**
   * The first HEADER_LENGTH bytes are the header and the rest is the JSON body; returns true for
   * handled actions and false for unknown ones, for the game redirect and on any exception,
   * including a message shorter than the header, which yields a negative array size.
   */
  @Override
  public boolean onReceiveData(byte[] data)
  {
    try
    {
      byte[] newData = new byte[data.length - ClientNIO.HEADER_LENGTH];
      System.arraycopy(data, ClientNIO.HEADER_LENGTH, newData, 0, newData.length);
      byte[] systemData = new byte[ClientNIO.HEADER_LENGTH];

      System.arraycopy(data, 0, systemData, 0, systemData.length);
      // Decoded with the platform default charset.
      final String sdata = new String(newData);
      Utils.logI(getClass(), ">>RM " + Utils.getInstance().debugReceiveData(data));
      switch (systemData[1])
      {

      // room left / deleted
      case 4:
        JSONObject jsonObject = new JSONObject(sdata);
        boolean left = (jsonObject.getBoolean("st"));
        if (left)
        {
          // On a successful leave the held room is removed from the list and the selection cleared
          // before the button text is reset.
          if (model.getSelectedRoom() != null)
          {
            roomAdapter.remove(model.getSelectedRoom());
            model.setSelectedRoom(null);
          }
          createRoomBtn.setText(StringsFromResource.MENU_CREATE_ROOM_BUTTON);
        }

        break;
      // join result
      case 3:
        JSONObject jsonObjectRoom = new JSONObject(sdata);
        boolean joined = (jsonObjectRoom.getBoolean("st"));
        if (joined)
        {
          int roomID = jsonObjectRoom.getInt("rd");
          // Relies on the room selected before the request, which gets the id sent back by the
          // server.
          model.getSelectedRoom().setId(roomID);
          model.setOnline(true);
          // Swapping the manager's module sends further replies to GameModule instead of this one.
          activity.getManagerNIO().setModule(new GameModule(activity));
        }
        else
        {
          Utils.logW(getClass(), "ACTION_ROOM_JOIN - model.setSelectedRoom(null)");
          model.setSelectedRoom(null);
          Toast.makeText(activity, StringsFromResource.ALERT_MESSAGE_ROOM_UNAVAILABLE, Toast.LENGTH_LONG).show();
        }
        break;
      // room list
      case 1:
        // The buttons are enabled again once a list arrives.
        createRoomBtn.setEnabled(true);
        refreshBtn.setEnabled(true);
        JSONObject ob = new JSONObject(sdata);
        JSONArray ja = ob.getJSONArray("ro");
        // Called directly here, while each add below is posted to the UI thread; room is final so
        // each runnable captures its own entry.
        roomAdapter.clear();
        int len = ja.length();

        for (int i = 0; i < len; i++)
        {
          JSONObject json = ja.getJSONObject(i);
          final Room room = new Room(json);
          activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              roomAdapter.add(room);
            }
          });
        }
        onlineStatistics.setTextColor(Color.GREEN);
        // Shows the po and pc values as a ratio, so po 12 and pc 40 append "12/40" to the label.
        onlineStatistics.setText(StringsFromResource.ROOMS_ONLINE_INFO + String.valueOf(ob.getInt("po") + "/" + String.valueOf(ob.getInt("pc"))));
        break;
      // Actions 10, 22 and 25 are acknowledged with no action and report true.
      case 10:
        break;
      case 100:
        JSONObject obj = new JSONObject(sdata);
        // Shows the server's "er" text, then asks for a fresh room list.
        Toast toast = Toast.makeText(activity, obj.getString("er"), 2000);
        toast.show();
        sendDataToServer((byte) 1);
        break;
      case 22:
        break;
      // redirect to the game
      case 21:
        Utils.logI(getClass(), "redirect to GameView");
        model.setOnline(true);
        activity.getManagerNIO().setModule(new GameModule(activity));
        // Returns false even though the redirect was acted on.
        return false;
      case 25:
        break;
      default:
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Utils.logE(getClass(), e, "RoomMadule.receiveData()");
    }
    return false;
  }

  /**
   * Dismisses the activity's progress and alert dialogs, drops the list references and closes the
   * create dialog only if it is showing and the activity is not closing.
   */
  @Override
  public void onStop()
  {
    Utils.logI(getClass(), "RoomModule.onStop");
    activity.dismissProgressDialog();
    activity.dismissAlertDialog();    
    roomAdapter = null;
    listView = null;
    if (null != dialog)
    {
      if (dialog.isShowing() && !activity.isFinishing())
      {
        dialog.dismiss();
      }
    }
  }

  /**
   * Actions other than 1, 2, 3, 4 and 10 send nothing; an exception while building a message, such
   * as a null selected room for action 2 or 4, is logged and nothing is queued.
   */
  @Override
  public void sendDataToServer(byte action)
  {
    byte[] systemData;
    try
    {
      switch (action)
      {
      // leave / delete room
      case 4:
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("rd", model.getSelectedRoom().getId());
        systemData = getSystemBytes((byte) 4);
        serverModel.addMessage(systemData, jsonObject.toString());
        break;
      // create room
      case 2:
        JSONObject jsObj = new JSONObject();
        jsObj.put("na", model.getSelectedRoom().getName());
        systemData = getSystemBytes((byte) 2);
        // Header bytes 2 and 3 carry room size and turn time; the cast keeps the low eight bits,
        // so a turn time of 300 would be sent as 44.
        systemData[2] = model.getSelectedRoom().getRoomSize();
        systemData[3] = (byte) model.getSelectedRoom().getTurnTime();
        serverModel.addMessage(systemData, jsObj.toString());
        break;
      // device info
      case 10:
        JSONObject o = new JSONObject();
        // Device info sends the stored user name and the device id.
        o.put("na", settingsManager.getUserName());
        o.put("id", Constants.DEVICE_ID);

        byte[] system = getSystemBytes((byte) 10);
        serverModel.addMessage(system, o.toString());
        break;
      // refresh room list
      case 1:
        byte[] data = getSystemBytes((byte) 1);
        // The list request is header only, with no body.
        serverModel.addMessage(data);
        break;
      // join room
      case 3:
        // A join needs a selected room; without one only a warning is logged.
        if (model.getSelectedRoom() != null)
        {
          JSONObject jsonObject2 = new JSONObject();
          jsonObject2.put("rd", model.getSelectedRoom().getId());
          byte[] data2 = getSystemBytes((byte) 3);
          serverModel.addMessage(data2, jsonObject2.toString());
        }
        else
        {
          Utils.logW(getClass(), "selectedRoom == null");
        }
        break;
      }
    }
    catch (Exception e)
    {
      Utils.logE(getClass(), e, "sendDataToServer(" + action + ")");
    }
  }

  /**
   * Called when a connection is made: adopts the new server model, clears pending dialogs, then
   * sends device info before the room list request.
   */
  @Override
  public void connected(ServerDataModel sm)
  {
    this.serverModel = sm;
    Utils.logI(getClass(), "RM connected");
    activity.dismissProgressDialog();
    activity.dismissAlertDialog();
    sendDataToServer((byte) 10);
    sendDataToServer((byte) 1);
  }

  @Override
  public String toString()
  {
    return "RoomModule";
  }

  @Override
  public boolean isOnline()
  {
    return model.isOnline();
  }

  @Override
  public void onPostExecute(Integer result)
  {
  }

  /**
   * Request types 1, 2, 3, 4 and 10 get a progress dialog, type 1 with the fetching-rooms style;
   * any other type shows none.
   */
  @Override
  public void onRequestStart(byte requestType)
  {
    switch (requestType)
    {
    case 1:
      activity.showProgressDialog(ConstantsAPI.PROGRESS_DIALOG_TYPE.FETCHING_ROOMS);
      break;
    case 2:
    case 3:
    case 4:
    case 10:
      activity.showProgressDialog(ConstantsAPI.PROGRESS_DIALOG_TYPE.WAITING);
      break;
    }
    
  }

  /**
   * Every finished request closes the progress dialog, whatever its type.
   */
  @Override
  public void onRequestFinish(byte requestType)
  {
    activity.dismissProgressDialog();
  }
  
  /**
   * Cancelling the wait while a room is held sends a leave request for that room.
   */
  @Override
  public void onProgressDialogCancel()
  {
    if (model.getSelectedRoom() != null)
    {
      sendDataToServer((byte) 4);
    }
  }
}
