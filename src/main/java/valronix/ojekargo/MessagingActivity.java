/*
 * Runs a one-to-one chat screen between a customer and a driver on top of the Firebase Realtime
 * Database. The intent extras name the pair and the local side's role, which is "Driver" or
 * "Customer". displayMessages looks up both parties and then subscribes to today's messages under
 * the pair's messages node. Each message is mirrored into parallel lists that feed
 * ListChatAdapter. send_chat pushes a new message and alerts the other side. While the screen is
 * resumed, every incoming message triggers changeReadStatus, whose "read" writes come back through
 * onChildChanged and update the status shown.
 */
package valronix.ojekargo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessagingActivity extends AppCompatActivity {
    /**
     * user holds the local role and is compared against "Driver" and "Customer"; driver_device_id
     * and customer_name are filled by asynchronous lookups, so they stay null until those
     * callbacks have run.
     */
    String driver_id, customer_id, user, driver_device_id, customer_name;
    /**
     * Local midnight of the current day in epoch milliseconds, used as the lower bound of both
     * message queries; it is 0 until the driver lookup computes it.
     */
    long timeInMilliseconds;

    /**
     * The five lists are parallel, so index x in each describes the same message; chat_id holds
     * Firebase keys so onChildChanged can find a row, and here the lists are only appended to or
     * updated in place.
     */
    ArrayList<String> chat_id = new ArrayList<String>();
    ArrayList<String> chat_date = new ArrayList<String>();
    ArrayList<String> chat_infos = new ArrayList<String>();
    ArrayList<String> chat_values = new ArrayList<String>();
    ArrayList<String> chat_status = new ArrayList<String>();

    EditText chatText;
    ListChatAdapter chatAdapter;
    ListView chatList;
    TextView driverName;
    ImageView driverAvatar;
    Firebase refMessages;
    Query queryMessages;
    ChildEventListener messagesListener;

    /**
     * True only between onResume and onPause, so incoming messages are marked read only while the
     * chat is on screen.
     */
    Boolean is_activity_active=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Firebase needs the Android context before any reference is built, and displayMessages
        // builds several, so this must come before that call.
        Firebase.setAndroidContext(this);

        // add font
        Typeface bebas_font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        Button chat_button = (Button) findViewById(R.id.buttonSend);
        chat_button.setTypeface(bebas_font);

        driverAvatar=(ImageView)findViewById(R.id.driver_picture);
        driverName=(TextView)findViewById(R.id.driver_name);

        displayMessages();




    }




    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets displayMessages read the new extras; without it
        // getIntent would still return the launching intent.
        setIntent(intent);


        displayMessages();
    }


    private void displayMessages(){
        Intent calling_activity = this.getIntent();
        Bundle activity_params = calling_activity.getExtras();

        // limit the chat inside the customer/driver pair
        driver_id=activity_params.getString("driver_id");
        customer_id=activity_params.getString("customer_id");

        user=activity_params.getString("user");

        Firebase refCustomer;

        // One-shot read of the customer record: a title "Mr" and nickname "Ann" give customer_name
        // "Mr Ann", which send_chat falls back to as the message caption.
        refCustomer = new Firebase("https://chat-demo.example/customers/" + customer_id);

        refCustomer.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                if(data.child("nickname").exists()&&data.child("title").exists()){
                    customer_name =data.child("title").getValue().toString()+" "+data.child("nickname").getValue().toString();
                    Log.i("OA - Messaging","Customer Name found: "+ customer_name);
                }
            }
            @Override public void onCancelled(FirebaseError error) { }
        });


        // Missing or empty pair ids or role end the screen with a network-problem toast, so no
        // listener is attached.
        if(driver_id==null||customer_id==null||user==null){
            Toast.makeText(getApplicationContext(), "Jaringan bermasalah, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        if(driver_id.isEmpty()||customer_id.isEmpty()||user.isEmpty()){
            Toast.makeText(getApplicationContext(), "Jaringan bermasalah, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }




        chatList=(ListView)findViewById(R.id.chat_list);
        chatText=(EditText)findViewById(R.id.chat_text);

        // Everything below, including the message subscription, runs only when the driver record
        // has a device_imei child.
        Firebase refMapDriver= new Firebase("https://chat-demo.example/drivers/"+driver_id);
        refMapDriver.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                if(data.child("device_imei").exists()){
                    driver_device_id=data.child("device_imei").getValue().toString();
                    if(data.child("full_name").exists()){
                        String driver_name=ArgoUtils.capitalizeWords(data.child("full_name").getValue().toString());

                        driverName.setText(driver_name);
                    }

                    // load the driver avatar from its URL
                    try{
                        // If the avatar child is absent its value is null and toString throws; the
                        // catch logs it and the rest of the setup continues.
                        Constants.DisplayBitmapFromURL avatar = new Constants.DisplayBitmapFromURL(driverAvatar);
                        avatar.execute(data.child("avatar").getValue().toString());
                    }catch (Exception e){
                        Log.e(getResources().getString(R.string.app_name),"Failed to encode bitmap from db");
                    }

                    //Getting today at time 00:00:00
                    Calendar today = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
                    String todayAsString = df.format(today.getTime());
                    timeInMilliseconds=0;
                    try {
                        Date mDate = df.parse(todayAsString);
                        timeInMilliseconds= mDate.getTime();

                        Log.d("OA - Messaging","Today milliseconds:"+String.valueOf(timeInMilliseconds));
                    }catch (Exception e){
                        Log.e("OA - Messaging","Error getting today milliseconds:"+e.toString());
                    }
                    // The pair node key joins customer_id and driver_id with an underscore;
                    // send_chat and changeReadStatus build the same key, so the order must match.
                    refMessages = new Firebase("https://chat-demo.example/messages/"+customer_id+"_"+driver_id);
                    // Detaching the previous listener keeps a single live subscription when
                    // displayMessages runs again from onNewIntent.
                    if(messagesListener!=null){
                        queryMessages.removeEventListener(messagesListener);
                    }
                    // Ordering by timestamp and starting at midnight limits the chat to today's
                    // messages; Firebase first replays existing matches as onChildAdded and then
                    // reports new ones.
                    queryMessages = refMessages.orderByChild("timestamp").startAt(MessagingActivity.this.timeInMilliseconds);
                    messagesListener = queryMessages.addChildEventListener(new ChildEventListener() {

                        @Override
                        public void onChildAdded(DataSnapshot data, String previousChild) {
                            // new message, append it to the chat list
                            if (data.exists()) {

                                // Messages lacking a timestamp or user child are skipped and never
                                // enter the lists.
                                if(data.child("timestamp").exists()&&data.child("user").exists()){
                                    String _this_user=data.child("user").getValue().toString();
                                    String _this_msg=data.child("message").getValue().toString();
                                    String _this_timestamp=data.child("timestamp").getValue().toString();

                                    String chat_caption;
                                    // Customer messages that carry a stored customer_name show
                                    // that name; every other message shows its role string as the
                                    // caption.
                                    if(data.child("user").getValue().toString().equals("Customer")&&data.child("customer_name").exists()){
                                        chat_caption= data.child("customer_name").getValue().toString();
                                    }else{
                                        chat_caption=(_this_user);
                                    }

                                    chat_id.add(data.getKey());
                                    chat_date.add(_this_timestamp);
                                    chat_infos.add(chat_caption);
                                    chat_values.add(_this_msg);

                                    if(data.child("status").exists()){
                                        chat_status.add(data.child("status").getValue().toString());
                                    }else{
                                        chat_status.add("sent"); //status defaults to sent, can be changed later
                                    }


                                    // The adapter is rebuilt over the same lists for every
                                    // message, and selecting the last row scrolls to the newest
                                    // entry.
                                    chatAdapter = new ListChatAdapter(MessagingActivity.this,chat_date,chat_infos,chat_values,chat_status);
                                    chatList.setAdapter(chatAdapter);
                                    Log.d("OA - ","Chat adapater updated");

                                    chatList.setSelection(chatAdapter.getCount() - 1);

                                    // Each incoming message while visible starts a full
                                    // read-status pass over today's messages.
                                    if(is_activity_active) {
                                        changeReadStatus();
                                    }

                                }

                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot data, String previousChildName) {
                            // Linear scan by key; only a change to "read" is reflected, and any
                            // other status value leaves the row as it was.
                            String message_id = data.getKey();

                            boolean need_update=false;
                            for(int x=0;x<chat_id.size();x++){
                                if(chat_id.get(x).equals(message_id)){
                                    Log.d("OA - ","Message ID matched:"+message_id);


                                    if(data.child("status").exists()){

                                        if(data.child("status").getValue().toString().equals("read")){
                                            chat_status.set(x,"read");
                                            need_update=true;

                                        }
                                    }
                                }
                            }
                            // The list is redrawn only when a row actually changed.
                            if(need_update){

                                chatAdapter = new ListChatAdapter(MessagingActivity.this,chat_date,chat_infos,chat_values,chat_status);
                                chatList.setAdapter(chatAdapter);

                                chatList.setSelection(chatAdapter.getCount() - 1);
                            }
                        }
                        // Cancellation, moves and removals are ignored, so a removed message stays
                        // in the lists.
                        @Override public void onCancelled(FirebaseError error) { }
                        @Override public void onChildMoved(DataSnapshot data, String previousChildName) { }
                        @Override public void onChildRemoved(DataSnapshot data) { }
                    });

                }


            }
            @Override public void onCancelled(FirebaseError error) { }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_messaging, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item has its own handling; everything goes to the default behaviour.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The View parameter matches the signature Android uses for layout onClick handlers; the pair
     * ids are checked again because the activity may be reused.
     */
    public void send_chat(View view){

        if(customer_id==null||driver_id==null){
            Toast.makeText(getApplicationContext(), "Sesi chatting berakhir. Silahkan ulangi kembali", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        if(customer_id.isEmpty()||driver_id.isEmpty()){
            Toast.makeText(getApplicationContext(), "Sesi chatting berakhir. Silahkan ulangi kembali", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }


        // use the stored driver name, falling back to the customer name
        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.app_shared_preference), Context.MODE_PRIVATE);
        // The caption comes from the "driver_full_name" preference; when that is empty it falls
        // back to customer_name, which is still null if the customer lookup has not finished.
        String driver_name = sharedPref.getString("driver_full_name", "");
        if (driver_name == null)
            driver_name = "";

        if(driver_name.isEmpty()){
            Log.e("OA - Messaging","Using '"+ customer_name +"' as customer_name");
            driver_name= customer_name;
        }

        refMessages = new Firebase("https://chat-demo.example/messages/"+customer_id+"_"+driver_id);
        // push creates a child with a new unique, time-ordered key, so messages never overwrite
        // each other.
        Firebase newchat_ref= refMessages.push();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("user", user);
        map.put("message", chatText.getText().toString());
        // The server replaces this placeholder with its own clock, so ordering and the today query
        // use server time, not device time.
        map.put("timestamp", ServerValue.TIMESTAMP);
        map.put("status","sent");

        // Messages with no usable caption are stored without a customer_name field, and
        // onChildAdded then shows the role instead.
        if(driver_name != null && driver_name.isEmpty()==false){
            map.put("customer_name",driver_name);
        }
        // The write is asynchronous; the input is cleared right away without waiting for
        // confirmation, and the new message reaches the list through onChildAdded.
        newchat_ref.setValue(map);

        chatText.setText("");

        hideKeyboard();

        // The other side is alerted twice: through NotificationAgent, and through an HTTP POST
        // whose title carries the sender's id. The Driver branch sends customer_id as device_id.
        if(user.equals("Driver")){
            // notify Customer
            NotificationAgent.notify_customer(getApplicationContext(),"MessagingActivity",customer_id,driver_id,"Ada pesan dari driver");

            final Map<String, String> post_params = new HashMap<>();
            post_params.put("act","send");
            post_params.put("device_id", customer_id);
            post_params.put("activity","MessagingActivity");
            post_params.put("title",driver_id);
            post_params.put("message","Ada pesan dari driver");

            // The POST runs on its own thread because Android forbids network calls on the main
            // thread.
            Thread thread_gcmsend = new Thread(){
                public void run(){
                    Constants.post("http://www.push-demo.example/gcm_send_fb.php", post_params);
                }
            };
            thread_gcmsend.start();

        }else if(user.equals("Customer")){
            // notify Driver
            NotificationAgent.notify_driver(getApplicationContext(),"MessagingActivity",driver_id,customer_id,"Ada pesan dari customer");

            final Map<String, String> post_params = new HashMap<>();
            post_params.put("act","send");
            post_params.put("device_id",driver_device_id);
            post_params.put("activity","MessagingActivity");
            post_params.put("title",customer_id);
            post_params.put("message","Ada pesan dari customer");

            Thread thread_gcmsend = new Thread(){
                public void run(){
                    Constants.post("http://www.push-demo.example/gcm_send_fb.php", post_params);

                }
            };
            thread_gcmsend.start();
        }



    }


    public void hideKeyboard() {
        // Hides the soft keyboard attached to the chat input's window after a send.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatText.getWindowToken(), 0);
    }


    @Override
    protected void onResume(){
        super.onResume();

        // The flag is set before the id checks, so it is true even on the path that finishes the
        // activity.
        is_activity_active=true;

        if(customer_id==null||driver_id==null){
            Toast.makeText(getApplicationContext(), "Sesi chatting berakhir. Silahkan ulangi kembali", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        if(customer_id.isEmpty()||driver_id.isEmpty()){
            Toast.makeText(getApplicationContext(), "Sesi chatting berakhir. Silahkan ulangi kembali", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // set chatbox activity to ACTIVE
        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.app_shared_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The "chat_window" preference records whether the chat is in the foreground; commit
        // writes it synchronously before onResume returns.
        editor.putString("chat_window","active");
        editor.commit();


    }


    @Override
    protected void onPause(){
        super.onPause();

        is_activity_active=false;

        // set chatbox activity to INACTIVE
        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.app_shared_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("chat_window","inactive");
        editor.commit();

        // Leaving the screen always finishes it, so coming back requires a fresh launch with new
        // extras.
        this.finish();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Detaching the child listener stops callbacks from touching this activity's views after
        // it is destroyed.
        if(messagesListener!=null){
            queryMessages.removeEventListener(messagesListener);
        }
    }


    /**
     * One-shot read of today's messages in the pair node that sets status to "read" on each
     * message from the opposite role not yet read. Driver sees Customer messages; any other role
     * value is treated as the Customer side and handles Driver messages. The writes come back
     * through onChildChanged.
     */
    protected void changeReadStatus(){


        Firebase ref = new Firebase("https://chat-demo.example/messages/" + customer_id + "_" + driver_id);

        Query queryRef = ref.orderByChild("timestamp").startAt(timeInMilliseconds);

        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot postSnapshot: snapshot.getChildren()) {
                    if(postSnapshot.child("user").exists()){
                        if(user.equals("Driver")){
                            if(postSnapshot.child("user").getValue().toString().equals("Customer")){
                                boolean need_update=false;
                                // The empty branch covers messages already marked read, so no
                                // redundant write is issued.
                                if(postSnapshot.child("status").exists()&& postSnapshot.child("status").getValue().toString().equals("read")){
                                }else{
                                    need_update=true;
                                }
                                if(need_update){
                                    // mark the message as READ
                                    String message_key = postSnapshot.getKey();

                                    // Only the status child is written, so the other fields of the
                                    // message stay unchanged.
                                    Firebase newchat_ref= new Firebase("https://chat-demo.example/messages/" + customer_id + "_" + driver_id+"/"+message_key);
                                    Firebase newchat_status= newchat_ref.child("status");
                                    newchat_status.setValue("read");
                                }

                            }
                        }else{
                            //User is Customer

                            if(postSnapshot.child("user").getValue().toString().equals("Driver")){
                                boolean need_update=false;
                                if(postSnapshot.child("status").exists()&&postSnapshot.child("status").getValue().toString().equals("read")){
                                }else{
                                    need_update=true;
                                }
                                if(need_update){
                                    // mark the message as READ
                                    String message_key = postSnapshot.getKey();
                                    // Same status-only write for Driver messages seen from the
                                    // Customer side.
                                    Firebase newchat_ref= new Firebase("https://chat-demo.example/messages/" + customer_id + "_" + driver_id+"/"+message_key);
                                    Firebase newchat_status= newchat_ref.child("status");
                                    newchat_status.setValue("read");
                                }

                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
    }

}
