/*
 * Defines the base type for configurable actions: a named list of properties, a list of event
 * bindings, and an optional link to a data table with two filter groups. The static factory turns
 * a type name into a concrete subclass instance, and a caller then fills it from JSON (loadJson)
 * or XML (loadXml) and can write it back out with writeAction. Loading only fills event bindings
 * already present in the events list, so bindings must exist before either load method runs. At
 * run time fireEvent looks up a binding by type and runs its actions against the stored source
 * item.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

import app.actions.AllItemsStopper;
import app.actions.AnimationItem;
import app.actions.AssignValue;
import app.actions.AssignValueAction;
import app.actions.AttachmentTypeSetter;
import app.actions.BiometricAuth;
import app.actions.Calculator;
import app.actions.CallDataSourceAction;
import app.actions.CallPhoneAction;
import app.actions.ActivityLauncher;
import lib.engine.core.actions.CheckUpdateAction;
import app.actions.ClearAction;
import lib.engine.core.actions.ClearBlackboardAction;
import lib.engine.core.actions.ClearFrameAction;
import lib.engine.core.actions.ClearTableAction;
import lib.engine.core.actions.ClipboardValueAction;
import app.actions.ChainItem;
import lib.engine.core.actions.ConditionAction;
import app.actions.ConfirmDialog;
import app.actions.ContactLookup;
import app.actions.ContainerDataItem;
import app.actions.CopyTextItem;
import app.actions.CropRatioSetter;
import app.actions.DateAddAction;
import app.actions.DateConvertAction;
import app.actions.DateDifferenceAction;
import app.actions.DateTypeAction;
import app.actions.DeletePageAction;
import app.actions.DisplayAction;
import lib.engine.core.actions.DownloadUrlAction;
import app.actions.ExecuteAction;
import app.actions.ExitItem;
import app.actions.FileAccessAction;
import app.actions.ForwardValueAction;
import app.actions.FormatAction;
import lib.engine.core.actions.GenerateBarcodeAction;
import app.actions.GetDataSourceValueAction;
import lib.engine.core.actions.GoStoreAction;
import app.actions.HttpRequestItem;
import app.actions.ImageCropItem;
import lib.engine.core.actions.IndexOfStringAction;
import app.actions.InvokeItem;
import app.actions.ItemAdder;
import app.actions.ItemRefresher;
import app.actions.ItemRemover;
import app.actions.LocaleChangeService;
import app.actions.LocationPermission;
import lib.engine.core.actions.LoopAction;
import app.actions.DataRouteItem;
import app.actions.NfcScanAction;
import app.actions.OpenUrlAction;
import app.actions.PageIdItem;
import app.actions.PairUpdateAction;
import app.actions.PauseAction;
import app.actions.PointRangeAction;
import app.actions.PointsItem;
import app.actions.RandomAction;
import app.actions.ReadColumnAction;
import app.actions.RecordAudioPermission;
import app.actions.RefreshAction;
import app.actions.RefreshScreenItem;
import app.actions.RegexMatchCheck;
import app.actions.RegisterListenerAction;
import app.actions.ReloadItem;
import lib.engine.core.actions.ReloadPageAction;
import lib.engine.core.actions.ReplaceStringAction;
import lib.engine.core.actions.RequestFocusAction;
import app.actions.ResetAction;
import lib.engine.core.actions.RestartAction;
import app.actions.RestartAppAction;
import app.actions.RotateAnimator;
import app.actions.ScaleAnimator;
import app.actions.SetValueAction;
import app.actions.SetVisibilityAction;
import app.actions.SettingsItem;
import lib.engine.core.actions.ShareAction;
import app.actions.ShareWhatsAppAction;
import app.actions.SimpleDialog;
import app.actions.SourceBinder;
import app.actions.SourceClear;
import app.actions.SourceDataItem;
import app.actions.SourceItem;
import app.actions.SourceLoadItem;
import app.actions.SourceRefItem;
import app.actions.SourceRefresh;
import app.actions.SourceSubscriber;
import app.actions.SourceTrigger;
import app.actions.SourceUrlItem;
import lib.engine.core.actions.SendSmsAction;
import app.actions.StartAction;
import app.actions.StringLengthAction;
import app.actions.SubstringAction;
import lib.engine.core.actions.SystemUpdateAction;
import app.actions.TableRowValueAction;
import app.actions.TextTransformer;
import lib.engine.core.actions.TouchAction;
import app.actions.TranslateAnimator;
import lib.engine.core.actions.TrimStringAction;
import app.actions.ToggleConnectAction;
import app.actions.ToggleFlagAction;
import app.actions.UpdateCheck;
import app.actions.ValidateCheckDigitAction;
import app.actions.ValueCheck;
import lib.engine.core.actions.VibrateAction;
import lib.engine.core.actions.VideoRecordStopAction;
import lib.engine.core.actions.VideoResumeAction;

import app.data.DataTable;
import app.data.FilterGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.SqlManager;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Action {
	/**
	 * Handed to every subclass by the factory; when the factory is given null it substitutes
	 * DynamicActivity.instance.
	 */
	public Context context;
	/**
	 * Single binding set through setEvent; it is separate from the events list, and getEvent,
	 * fireEvent and the writers never read it.
	 */
	public EventBinding event;
	/**
	 * Holds EventBinding objects; lookups by type scan it in order, so with duplicate types only
	 * the first is ever found.
	 */
	public Vector events;
	/**
	 * Holds ItemInput objects; loadJson and addProperty append to it, while readProperties
	 * replaces it with a new list.
	 */
	public Vector properties;
	/**
	 * Stored after init() has run and written as the Type attribute of the ACTION element by
	 * writeAction.
	 */
	public String actionType;
	public int id;
	/**
	 * Non-null only when an SQL section was read or a subclass sets it; writeSql emits nothing
	 * while it is null.
	 */
	public DataTable dataTable;
	/**
	 * Written under a SET element and rebuilt by readSql from a SET child; it is only written when
	 * dataTable is also set.
	 */
	public FilterGroup setFilter;
	public FilterGroup whereFilter;
	/**
	 * Passed to each action of a binding when fireEvent runs; it stays null unless setSourceItem
	 * is called.
	 */
	public FlexItem sourceItem;
	public String valueToFormat;
	
	/**
	 * The factory compares the current value of these fields exactly, so a stored type must match
	 * including case and spacing, for example "StringLength" has no space while "Trim String" has
	 * one.
	 */
	public static String BACK_FRAME = "Back Frame";
	public static String BACK_PAGE = "Back Page";
	public static String CHANGE_VALUE = "Change Value";	
	public static String CLEAR_FRAME = "Clear Frame";
	public static String CLOSE_APPLICATION = "Close Application";
	public static String LOAD_DATA = "Load Data";
	public static String DATABIND_OBJECT = "Databind Object";	
	public static String MOVE = "Move";
	public static String MOVE_FIRST = "Move First";
	public static String MOVE_LAST = "Move Last";
	public static String MOVE_NEXT = "Move Next";
	public static String MOVE_PREVIOUS = "Move Previous";
	public static String OPEN_FRAME = "Open Frame";
	public static String OPEN_PAGE = "Open Page";
	public static String RELOAD_PAGE = "Reload Page";	
	public static String ADD_VIEW_PAGER = "Add View Pager";
	public static String INSERT = "Insert";
	public static String UPDATE = "Update";
	public static String DELETE = "Delete";
	public static String CALL = "Call";
	public static String SEND_SMS = "Send SMS";
	public static String OPEN_WHATSAPP = "Open Whatsapp";
	public static String OPEN_URL = "Open Url";
	public static String DOWNLOAD_URL = "Download Url";
	public static String OPEN_FILE_URL = "Open File Url";
	public static String START_TIMER = "Start Timer";
	public static String STOP_TIMER = "Stop Timer";
	public static String DRAW_ROUTE = "Draw Route";
	public static String DRAW_POLYLINE = "Draw Polyline";
	public static String DRAW_GEO_JSON = "Draw GeoJson";
	public static String CALCULATE_DISTANCE = "Calculate Distance";
	public static String START_CHAT = "Start Chat";
	public static String SEND_CHAT_COORDINATE = "Send Chat Coordinate";
	public static String OPEN_CHAT_ATTACHMENT = "Open Chat Attachment";
	public static String ANIMATION_ALPHA = "Animation Alpha";
	public static String ANIMATION_ROTATE = "Animation Rotate";
	public static String ANIMATION_SCALE = "Animation Scale";
	public static String ANIMATION_TRANSLATE = "Animation Translate";
	public static String START_VIDEO = "Start Video";
	public static String STOP_VIDEO = "Stop Video";
	public static String VIDEO_PAUSE = "Video Pause";
	public static String VIDEO_RESUME = "Video Resume";
	public static String VIDEO_RECORD_START = "Video Record Start";
	public static String VIDEO_RECORD_STOP = "Video Record Stop";
	public static String START_AUDIO = "Start Audio";
	public static String START_GPS = "Start GPS";
	public static String STOP_AUDIO = "Stop Audio";
	public static String AUDIO_PAUSE = "Audio Pause";
	public static String AUDIO_RESUME = "Audio Resume";
	public static String AUDIO_RECORD_START = "Audio Record Start";
	public static String AUDIO_RECORD_STOP = "Audio Record Stop";
	public static String OPEN_DIALOG_OK = "Open Dialog Ok";
	public static String OPEN_DIALOG_YES_NO = "Open Dialog Yes No";
	public static String CONDITION = "Condition";
	public static String LOOP = "Loop";
	public static String REQUEST_FOCUS = "Request Focus";
	public static String ARITHMETIC = "Arithmetic";
	public static String CONCATENATE = "Concatenate";
	public static String STRING_FORMAT = "String Format";
	public static String START_NFC = "Start NFC";
	public static String START_FINGER_PRINT = "Start Finger Print";
	public static String START_CROPPING = "Start Cropping";
	public static String CROP_IMAGE = "Crope Image";
	public static String IS_CONTENT_UPDATE_AVAILABLE = "Is Content Update Available";
	public static String PREPARE_CONTENT = "Prepare Content";
	public static String START_PROGRESS = "Start Progress";
	public static String STOP_PROGRESS = "Stop Progress";
	public static String PRINT_SCREEN = "Print Screen";
	public static String NOTIFICATION_VALUE = "Notification Value";
	public static String COPY_TO_CLIPBOARD = "Copy To Clipboard";
	public static String CLIPBOARD_VALUE = "Clipboard Value";
	public static String CHECK_UPDATE = "Check Update";
	public static String RESTART = "Restart";
	public static String START_FOREGROUND_SERVICE = "Start Foreground Service";
	public static String OPEN_APPLICATION = "Open Application";
	public static String VIBRATE = "Vibrate";
	public static String CLEAR_BLACKBOARD = "Clear Blackboard";
	public static String SHARE = "Share";
	public static String GENERATE_BARCODE = "Generate Barcode";
	public static String CHECK_TC_NO = "CheckTCNo";
	public static String PLAY_VIDEO_URL = "Play Video Url";
	public static String GO_STORE = "Go Store";
	public static String DATE = "Date";
	public static String DATE_ADD = "Date Add";
	public static String DATE_DIFF = "Date Diff";
	public static String DATE_FORMAT = "Date Format";
	public static String STRING_LENGTH = "StringLength";
	public static String INDEX_OF_STRING = "IndexOfString";
	public static String SUBSTRING = "Substring";
	public static String REPLACE_STRING = "Replacestring";
	public static String TRIM_STRING = "Trim String";
	public static String MATCHES_STRING = "MatchesString";
	public static String ROW_COUNT = "Row Count";
	public static String ROW_SUM = "Row Sum";
	public static String CREATE_COMPONENT = "Create Component";
	public static String SELECT_CONTACT = "Select Contact";
	public static String TOUCH = "Touch";
	public static String LOCK_SCREEN = "Lock Screen";
	public static String RANDOM = "Random";
	public static String CLEAR_TABLE = "Clear Table";
	public static String SCREEN_CAPTURE = "Screen Capture";
	public static String VIDEO_CAPTURE = "Video Capture";
	public static String AUDIO_CAPTURE = "Audio Capture";
	public static String SHOW_SETTING_SCREEN = "Show Setting Screen";
	public static String SYSTEM_UPDATE = "SystemUpdate";
	public static String START_BEACON_SCAN = "Start Beacon Scan";
	
	
	
	/**
	 * Sets up the fields that subclasses rely on and then calls the overridable init hook.
	 */
	public Action(Context context, int id, String actionType){
		this.context = context;
		this.id = id;
		// Both lists exist before init() is called, so an override of init can add bindings and
		// properties to them.
		this.events = new Vector();
		properties = new Vector();
		// init() runs before actionType is assigned, so an override still sees actionType as null.
		init();
		this.actionType = actionType;
	}
	
	// Returns the action for the given type name, or null when the type is unknown.
	public static Action create(Context context, int id, String actionType){
		Action action = null;
		// Falls back to the activity singleton so that every constructed action receives a
		// context, if that singleton is set.
		if(context == null){context = DynamicActivity.instance;}
		// The comparisons run in order and stop at the first match; compareTo on a null actionType
		// throws NullPointerException before any branch is tried.
		if(actionType.compareTo(OPEN_PAGE) == 0){
			action = new SetVisibilityAction(context, id);
		}else if(actionType.compareTo(RELOAD_PAGE) == 0){
			action = new ReloadPageAction(context, id);
		}else if(actionType.compareTo(BACK_PAGE) == 0){
			action = new ToggleFlagAction(context, id);
		}else if(actionType.compareTo(CHANGE_VALUE) == 0){
			action = new AssignValueAction(context, id);
		}else if(actionType.compareTo(LOAD_DATA) == 0){
			action = new HttpRequestItem(context, id);
		}else if(actionType.compareTo(DATABIND_OBJECT) == 0){
			action = new AllItemsStopper(context, id);
		}else if(actionType.compareTo(CONDITION) == 0){
			action = new ConditionAction(context, id);
		}else if(actionType.compareTo(LOOP) == 0){
			action = new LoopAction(context, id);
		}else if(actionType.compareTo(ARITHMETIC) == 0){
			action = new Calculator(context, id);
		}else if(actionType.compareTo(CONCATENATE) == 0){
			action = new ChainItem(context, id);
		}else if(actionType.compareTo(INDEX_OF_STRING) == 0){
			action = new IndexOfStringAction(context, id);			
		}else if(actionType.compareTo(SUBSTRING) == 0){
			action = new SubstringAction(context, id);
		}else if(actionType.compareTo(REPLACE_STRING) == 0){
			action = new ReplaceStringAction(context, id);	
		}else if(actionType.compareTo(TRIM_STRING) == 0){
			action = new TrimStringAction(context, id);
		}else if(actionType.compareTo(STRING_LENGTH) == 0){
			action = new StringLengthAction(context, id);
		}else if(actionType.compareTo(ROW_COUNT) == 0){
			action = new GetDataSourceValueAction(context, id);			
		}else if(actionType.compareTo(ROW_SUM) == 0){
			action = new ReadColumnAction(context, id);
		}else if(actionType.compareTo(MOVE) == 0){
			action = new AssignValue(context, id);
		}else if(actionType.compareTo(MOVE_FIRST) == 0){
			action = new SourceRefresh(context, id);
		}else if(actionType.compareTo(MOVE_LAST) == 0){
			action = new SourceClear(context, id);
		}else if(actionType.compareTo(MOVE_NEXT) == 0){
			action = new CallDataSourceAction(context, id);
		}else if(actionType.compareTo(MOVE_PREVIOUS) == 0){
			action = new RefreshAction(context, id);
		}else if(actionType.compareTo(INSERT) == 0){
			action = new ItemRemover(context, id);
		}else if(actionType.compareTo(DELETE) == 0){
			action = new ItemAdder(context, id);
		}else if(actionType.compareTo(UPDATE) == 0){
			action = new PairUpdateAction(context, id);
		}else if(actionType.compareTo(CALL) == 0){
			action = new CallPhoneAction(context, id);
		}else if(actionType.compareTo(SEND_SMS) == 0){
			action = new SendSmsAction(context, id);
		}else if(actionType.compareTo(OPEN_WHATSAPP) == 0){
			action = new ShareWhatsAppAction(context, id);
		}else if(actionType.compareTo(OPEN_URL) == 0){
			action = new OpenUrlAction(context,id);
		}else if(actionType.compareTo(DOWNLOAD_URL) == 0){
			action = new DownloadUrlAction(context,id);
		}else if(actionType.compareTo(OPEN_FILE_URL) == 0){
			action = new ForwardValueAction(context,id);
		}else if(actionType.compareTo(SCREEN_CAPTURE) == 0){
			action = new SourceSubscriber(context,id);
		}else if(actionType.compareTo(VIDEO_CAPTURE) == 0){
			action = new RegisterListenerAction(context,id);
		}else if(actionType.compareTo(START_TIMER) == 0){
			action = new ResetAction(context,id);
		}else if(actionType.compareTo(STOP_TIMER) == 0){
			action = new ExecuteAction(context,id);
		}else if(actionType.compareTo(DRAW_ROUTE) == 0){
			action = new PointsItem(context,id);
		}else if(actionType.compareTo(DRAW_POLYLINE) == 0){
			action = new DataRouteItem(context,id);
		}else if(actionType.compareTo(DRAW_GEO_JSON) == 0){
			action = new SourceUrlItem(context,id);
		}else if(actionType.compareTo(CALCULATE_DISTANCE) == 0){
			action = new PointRangeAction(context,id);
		}else if(actionType.compareTo(DATE) == 0){
			action = new DateTypeAction(context,id);
		}else if(actionType.compareTo(DATE_ADD) == 0){
			action = new DateAddAction(context,id);
		}else if(actionType.compareTo(DATE_DIFF) == 0){
			action = new DateDifferenceAction(context, id);
		}else if(actionType.compareTo(CLOSE_APPLICATION) == 0){
			action = new ExitItem(context, id);
		}else if(actionType.compareTo(LOCK_SCREEN) == 0){
			action = new RefreshScreenItem(context, id);
		}else if(actionType.compareTo(START_GPS) == 0){
			action = new LocationPermission(context, id);
		}else if(actionType.compareTo(START_NFC) == 0){
			action = new NfcScanAction(context, id);
		}else if(actionType.compareTo(START_FINGER_PRINT) == 0){
			action = new BiometricAuth(context, id);
		}else if(actionType.compareTo(START_AUDIO) == 0){
			action = new PauseAction(context, id);
		}else if(actionType.compareTo(STOP_AUDIO) == 0){
			action = new StartAction(context, id);
		}else if(actionType.compareTo(AUDIO_PAUSE) == 0){
			action = new SourceTrigger(context, id);
		}else if(actionType.compareTo(AUDIO_RESUME) == 0){
			action = new ToggleConnectAction(context, id);
		}else if(actionType.compareTo(START_VIDEO) == 0){
			action = new InvokeItem(context, id);
		}else if(actionType.compareTo(STOP_VIDEO) == 0){
			action = new ReloadItem(context, id);
		}else if(actionType.compareTo(VIDEO_PAUSE) == 0){
			action = new SourceItem(context, id);
		}else if(actionType.compareTo(VIDEO_RESUME) == 0){
			action = new VideoResumeAction(context, id);
		}else if(actionType.compareTo(AUDIO_RECORD_START) == 0){
			action = new RecordAudioPermission(context, id);
		}else if(actionType.compareTo(AUDIO_RECORD_STOP) == 0){
			action = new SourceBinder(context, id);
		}else if(actionType.compareTo(VIDEO_RECORD_START) == 0){
			action = new SourceLoadItem(context, id);
		}else if(actionType.compareTo(VIDEO_RECORD_STOP) == 0){
			action = new VideoRecordStopAction(context, id);
		}else if(actionType.compareTo(SYSTEM_UPDATE) == 0){
			action = new SystemUpdateAction(context, id);
		}else if(actionType.compareTo(PREPARE_CONTENT) == 0){
			action = new TableRowValueAction(context, id);
		}else if(actionType.compareTo(START_PROGRESS) == 0){
			action = new SetValueAction(context, id);
		}else if(actionType.compareTo(STOP_PROGRESS) == 0){
			action = new RestartAppAction(context, id);
		}else if(actionType.compareTo(SHARE) == 0){
			action = new ShareAction(context, id);
		}else if(actionType.compareTo(OPEN_DIALOG_OK) == 0){
			action = new SimpleDialog(context, id);
		}else if(actionType.compareTo(OPEN_DIALOG_YES_NO) == 0){
			action = new ConfirmDialog(context, id);
		}else if(actionType.compareTo(PLAY_VIDEO_URL) == 0){
			action = new DisplayAction(context, id);
		}else if(actionType.compareTo(GO_STORE) == 0){
			action = new GoStoreAction(context, id);
		}else if(actionType.compareTo(OPEN_FRAME) == 0){
			action = new DeletePageAction(context, id);
		}else if(actionType.compareTo(ADD_VIEW_PAGER) == 0){
			action = new PageIdItem(context, id);
		}else if(actionType.compareTo(BACK_FRAME) == 0){
			action = new ClearAction(context, id);
		}else if(actionType.compareTo(CLEAR_FRAME) == 0){
			action = new ClearFrameAction(context, id);
		}else if(actionType.compareTo(CLEAR_TABLE) == 0){
			action = new ClearTableAction(context, id);
		}else if(actionType.compareTo(RANDOM) == 0){
			action = new RandomAction(context, id);
		}else if(actionType.compareTo(ANIMATION_TRANSLATE) == 0){
			action = new TranslateAnimator(context, id);
		}else if(actionType.compareTo(ANIMATION_ALPHA) == 0){
			action = new AnimationItem(context, id);
		}else if(actionType.compareTo(ANIMATION_ROTATE) == 0){
			action = new RotateAnimator(context, id);
		}else if(actionType.compareTo(ANIMATION_SCALE) == 0){
			action = new ScaleAnimator(context, id);
		}else if(actionType.compareTo(CHECK_TC_NO) == 0){
			action = new ValidateCheckDigitAction(context, id);
		}else if(actionType.compareTo(TOUCH) == 0){
			action = new TouchAction(context, id);
		}else if(actionType.compareTo(NOTIFICATION_VALUE) == 0){
			action = new TextTransformer(context, id);
		}else if(actionType.compareTo(PRINT_SCREEN) == 0){
			action = new FileAccessAction(context, id);
		}else if(actionType.compareTo(RESTART) == 0){
			action = new RestartAction(context, id);
		}else if(actionType.compareTo(START_FOREGROUND_SERVICE) == 0){
			action = new LocaleChangeService(context, id);
		}else if(actionType.compareTo(OPEN_APPLICATION) == 0){
			action = new ActivityLauncher(context, id);
		}else if(actionType.compareTo(CLEAR_BLACKBOARD) == 0){
			action = new ClearBlackboardAction(context, id);
		}else if(actionType.compareTo(CHECK_UPDATE) == 0){
			action = new CheckUpdateAction(context, id);
		}else if(actionType.compareTo(GENERATE_BARCODE) == 0){
			action = new GenerateBarcodeAction(context, id);
		}else if(actionType.compareTo(IS_CONTENT_UPDATE_AVAILABLE) == 0){
			action = new UpdateCheck(context, id);
		}else if(actionType.compareTo(START_CHAT) == 0){
			action = new ItemRefresher(context, id);
		}else if(actionType.compareTo(SEND_CHAT_COORDINATE) == 0){
			action = new SourceDataItem(context, id);
		}else if(actionType.compareTo(OPEN_CHAT_ATTACHMENT) == 0){
			action = new AttachmentTypeSetter(context, id);
		}else if(actionType.compareTo(CREATE_COMPONENT) == 0){
			action = new ContainerDataItem(context, id);
		}else if(actionType.compareTo(VIBRATE) == 0){
			action = new VibrateAction(context, id);
		}else if(actionType.compareTo(AUDIO_CAPTURE) == 0){
			action = new SourceRefItem(context, id);
		}else if(actionType.compareTo(SHOW_SETTING_SCREEN) == 0){
			action = new SettingsItem(context, id);
		}else if(actionType.compareTo(SELECT_CONTACT) == 0){
			action = new ContactLookup(context, id);		
		}else if(actionType.compareTo(DATE_FORMAT) == 0){
			action = new DateConvertAction(context, id);
		}else if(actionType.compareTo(STRING_FORMAT) == 0){
			action = new FormatAction(context, id);
		}else if(actionType.compareTo(MATCHES_STRING) == 0){
			action = new RegexMatchCheck(context, id);
		}else if(actionType.compareTo(REQUEST_FOCUS) == 0){
			action = new RequestFocusAction(context, id);
		}else if(actionType.compareTo(START_BEACON_SCAN) == 0){
			action = new ValueCheck(context, id);			
		}else if(actionType.compareTo(START_CROPPING) == 0){
			action = new CropRatioSetter(context, id);
		}else if(actionType.compareTo(CROP_IMAGE) == 0){
			action = new ImageCropItem(context, id);
		}else if(actionType.compareTo(COPY_TO_CLIPBOARD) == 0){
			action = new CopyTextItem(context, id);
		}else if(actionType.compareTo(CLIPBOARD_VALUE) == 0){
			action = new ClipboardValueAction(context, id);
		}
		// When no string matches, action is still null here, and callers must check for that
		// before using the result.
		return action;		
	}
	
	
	
	/**
	 * Returns the first property whose name equals the given name, so with duplicate names later
	 * entries are never returned. A null name throws NullPointerException as soon as a property
	 * with a non-null name is compared; entries with a null name are skipped.
	 */
	public ItemInput getProperty(String name){
		if(properties!=null){
			for(int A=0;A<properties.size();A++){
				ItemInput txt = (ItemInput) properties.elementAt(A);
				if(txt.propertyName!= null && txt.propertyName.compareTo(name)==0){
					return txt;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads the JSON form: a "Properties" array whose object entries become ItemInput values, and
	 * an "Events" array whose entries fill matching existing bindings. Properties are appended, so
	 * loading the same JSON twice doubles them.
	 */
	public void loadJson(JsonObject json){
		if(json.get("Properties")!=null){
			JsonElement propsJson = json.get("Properties");
			if(propsJson != null){
				// A "Properties" value that is not an array is ignored, and non-object entries
				// inside the array are skipped one by one.
				if(propsJson instanceof JsonArray){
					Iterator it = ((JsonArray)propsJson).iterator();
					while(it.hasNext()){
						Object obj = it.next();
						if(obj instanceof JsonObject){
							JsonObject propertyJson = (JsonObject) obj;
							ItemInput input = new ItemInput();
							input.fromJson(propertyJson);
							properties.add(input);
						}
					}
				}			
			}
		}
		if(json.get("Events")!=null){
			JsonElement eventsJson = json.get("Events");
			if(eventsJson != null){
				if(eventsJson instanceof JsonArray){
					Iterator it = ((JsonArray)eventsJson).iterator();
					while(it.hasNext()){
						// Each entry is cast without a check, so a non-object entry throws
						// ClassCastException and stops the rest of the loading.
						JsonObject eventJson = (JsonObject) it.next();
						// An entry without "Type" throws NullPointerException here; a type with no
						// matching binding in events is ignored and creates no new binding.
						EventBinding evt = getEvent(eventJson.get("Type").getAsString());
						if(evt != null){evt.addActionsFromJson(eventJson);}
					}
				}
			}
		}
	}
	
	/**
	 * Stores the binding only in the single event field; it does not add it to events, so
	 * fireEvent and getEvent cannot find it.
	 */
	public void setEvent(EventBinding evt){
		event = evt;
	}
	
	public void setSourceItem(FlexItem sourceItem){
		this.sourceItem = sourceItem;
	}

	/**
	 * Recreates the list if it was cleared to null, so a property can be added at any point in the
	 * lifecycle.
	 */
	public void addProperty(ItemInput prop){
		if(properties == null){properties = new Vector();}
		properties.add(prop);
	}
	
	/**
	 * Always adds an EVENTS element, even with no bindings, and each binding writes its own XML
	 * inside it in list order.
	 */
	public void writeEvents(Document doc, Element el){
		Element evEl = doc.createElement("EVENTS");
		el.appendChild(evEl);
		if(events != null){
			for(int A=0;A<events.size();A++){
				EventBinding ev = (EventBinding) events.elementAt(A);
				ev.writeXml(doc, evEl);
			}
		}
	}
	
	/**
	 * Sections are dispatched by element name, so their order in the XML does not matter and
	 * unknown children such as text nodes are skipped. A repeated section is read again: a second
	 * PROPERTIES replaces the first, while a second SQL overwrites only the parts it contains.
	 */
	public void loadXml(Node node){
		NodeList nodes = node.getChildNodes();
		for(int A=0;A<nodes.getLength();A++){
			Node aNode = nodes.item(A);
			if(aNode.getNodeName().compareTo("EVENTS")==0){
				readEvents(aNode);
			}else if(aNode.getNodeName().compareTo("PROPERTIES")==0){
				readProperties(aNode);
			}else if(aNode.getNodeName().compareTo("SQL")==0){
				readSql(aNode);
			}
		}
	}
	
	/**
	 * Linear scan that returns the first non-null binding whose type equals the argument. It
	 * returns null when the list is null or nothing matches, and a binding whose getType returns
	 * null throws NullPointerException during the comparison.
	 */
	public EventBinding getEvent(String type){
		if(events != null){
			for(int A=0;A<events.size();A++){
				EventBinding event = (EventBinding) events.elementAt(A);
				if(event != null && event.getType().compareTo(type) == 0){
					return event;
				}
			}
		}
		return null;
	}

	/**
	 * Empty hook called from the constructor while actionType is still null; the base class adds
	 * no bindings or properties.
	 */
	public void init(){
	}
	
	/**
	 * Writes PROPERTIES with one PROPERTY wrapper per entry, and each ItemInput writes into its
	 * own wrapper. It returns null and writes nothing when the list is null, while an empty list
	 * still yields an empty PROPERTIES element.
	 */
	public Element writeProperties(Document doc, Element el){
		Element prEl = null;
		if(properties != null){
			prEl = doc.createElement("PROPERTIES");
			el.appendChild(prEl);
			for(int A=0;A<properties.size();A++){
				Element prpEl = doc.createElement("PROPERTY");
				prEl.appendChild(prpEl);
				ItemInput txt = (ItemInput) properties.elementAt(A);
				txt.writeXml(doc, prpEl);
			}
		}
		return prEl;
	}
	
	/**
	 * Only EVENT children are read, and each must carry a Type attribute or getNamedItem returns
	 * null and the call throws NullPointerException. A type with no existing binding is skipped
	 * without creating one.
	 */
	public void readEvents(Node node){
		NodeList nodes = node.getChildNodes();
		for(int A=0;A<nodes.getLength();A++){
			Node evNode = nodes.item(A);
			if(evNode.getNodeName().compareTo("EVENT") == 0){
				String type = evNode.getAttributes().getNamedItem("Type").getNodeValue();
				EventBinding ev = getEvent(type);
				if(ev != null){
					ev.readXml(evNode);
				}
			}
		}
	}
	
	/**
	 * The base version does nothing and returns null, so a subclass that does not override it
	 * produces no result.
	 */
	public String execute(){
		return null;
	}
	
	/**
	 * Writes an SQL element with the table Id, then an optional SET and WHERE child, each holding
	 * a FILTERS element that the filter group fills. The FILTERS element is added as the first
	 * child of SET and WHERE because readSql reads only the first child. It returns null when no
	 * table is attached.
	 */
	public Element writeSql(Document doc, Element el){
		Element sqlEl = null;
		if(dataTable != null){
			sqlEl = doc.createElement("SQL");
			el.appendChild(sqlEl);
			// The empty-string concatenation turns the int Id into text, for example an Id of 12
			// becomes the attribute value "12".
			sqlEl.setAttribute("Id", ""+dataTable.getId());			
			if(setFilter != null){
				Element setEl = doc.createElement("SET");
				setEl.setAttribute("Id", ""+setFilter.getId());
				sqlEl.appendChild(setEl);
				Element filtersEl = doc.createElement("FILTERS");
				setEl.appendChild(filtersEl);
				setFilter.writeXml(doc, filtersEl);
			}
			if(whereFilter != null){
				Element whereEl = doc.createElement("WHERE");
				whereEl.setAttribute("Id", ""+whereFilter.getId());
				sqlEl.appendChild(whereEl);
				Element filtersEl = doc.createElement("FILTERS");
				whereEl.appendChild(filtersEl);
				whereFilter.writeXml(doc, filtersEl);
			}
		}
		return sqlEl;
	}
	
	/**
	 * Discards any properties loaded earlier and creates one ItemInput for every child node, so
	 * the new list length equals the child count. That count includes text nodes as well as
	 * PROPERTY elements when the parser keeps whitespace.
	 */
	public void readProperties(Node node){
		properties = new Vector();
		NodeList nodes = node.getChildNodes();
		for(int A=0;A<nodes.getLength();A++){
			Node prNode = nodes.item(A);
			ItemInput txt = new ItemInput();
			txt.readXml(prNode);
			properties.add(txt);
		}
	}
	
	/**
	 * True only when a binding of that type exists and holds at least one action, so a binding
	 * with no actions counts the same as a missing one.
	 */
	public boolean hasEventValue(String event){
		EventBinding eventValue = getEvent(event);
		if(eventValue != null && eventValue.getActionCount()> 0){
			return true;
		}
		return false;
	}

	/**
	 * Writes the full XML form in the order events, properties and SQL; loadXml reads these
	 * sections back by name, so the order only affects how the output looks.
	 */
	public Element writeAction(Document doc, Element el){
		Element actionEl = doc.createElement("ACTION");
		actionEl.setAttribute("Id", ""+id);
		// Writes the type set in the constructor, which is the string the factory matched, and
		// this lets a later load choose the same subclass again.
		actionEl.setAttribute("Type", actionType);
		el.appendChild(actionEl);
		writeEvents(doc, actionEl);
		writeProperties(doc, actionEl);
		writeSql(doc, actionEl);
		return actionEl;
	}
	
	/**
	 * Does nothing for an unknown type; otherwise the binding's actions run with sourceItem, which
	 * is null if setSourceItem was never called.
	 */
	public void fireEvent(String type){
		EventBinding ev = getEvent(type);
		if(ev != null){
			ev.runActions(sourceItem);
		}
	}

	/**
	 * Reverses writeSql: it looks up the table by Id in the SqlManager singleton, then rebuilds a
	 * filter group from each SET and WHERE child. Non-numeric Id text throws
	 * NumberFormatException.
	 */
	public void readSql(Node node) {
		if(node.getAttributes().getNamedItem("Id")!=null){
			// This local id only selects the table; the action's own id field is left unchanged.
			int id = Integer.parseInt(node.getAttributes().getNamedItem("Id").getNodeValue());
			// If the manager has no table with this Id, the result depends on what getTable
			// returns, and writeSql later checks only that dataTable is non-null.
			dataTable = SqlManager.getInstance().getTable(id);
		}
		NodeList nodes = node.getChildNodes();
		for(int A=0;A<nodes.getLength();A++){
			Node aNode = nodes.item(A);
			// Reset for each child so that only SET and WHERE children reach the filter read
			// below; any other child leaves group null and is skipped.
			FilterGroup group = null;
			if(aNode.getNodeName().compareTo("SET")==0){
				// SET and WHERE children must carry an Id attribute, or getNamedItem returns null
				// and the call throws NullPointerException.
				int groupId = Integer.parseInt(aNode.getAttributes().getNamedItem("Id").getNodeValue());
				group = new FilterGroup(groupId);
				// A second SET child replaces the earlier group, so only the last SET and the last
				// WHERE are kept.
				setFilter = group;
			}else if(aNode.getNodeName().compareTo("WHERE")==0){
				int groupId = Integer.parseInt(aNode.getAttributes().getNamedItem("Id").getNodeValue());
				group = new FilterGroup(groupId);
				whereFilter = group;
			}
			if(group != null){
				// Takes the first child as the FILTERS element, matching what writeSql produces.
				// If whitespace text appears before FILTERS, the text node is passed to readXml
				// instead of the FILTERS element.
				Node filters = aNode.getChildNodes().item(0);
				group.readXml(filters);
			}
			
		}		
	}

}
