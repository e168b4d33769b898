/*
 * Runs a Bluetooth RFCOMM server and a one-message-per-connection client inside one screen.
 * onCreate() turns the adapter on, asks to be discoverable, fills the device spinner from the
 * "(*)"-joined "dispositivos" preference and calls escuchar(), whose thread runs runServer(). Each
 * accepted connection is recorded by a tarea thread and read to its end by a socketThread, which
 * posts the text to mReceivedTextHandler for display. Key clicks go through SendText() to
 * sendToDevice(), which connects, writes, closes and reports to handlerFinish or handlerError on
 * the main thread. tarea threads, started by accepts and by discovery results, rewrite the saved
 * list and call refresh() to rebuild the spinner.
 */
package co.com.nortaLio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.IntentCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.UUID;
import java.util.Vector;

public class ServerSocketActivity extends Activity  {

    public static final String PROTOCOL_SCHEME_L2CAP = "btl2cap";
    public static final String PROTOCOL_SCHEME_RFCOMM = "btspp";
    public static final String PROTOCOL_SCHEME_BT_OBEX = "btgoep";
    public static final String PROTOCOL_SCHEME_TCP_OBEX = "tcpobex";

    private final static String TAG = "ServerSocketActivity";
    byte buffer[] = new byte[16384];

    /**
     * Timestamps for the click, search and message guards. mLastMessageTime is used by both
     * message handlers.
     */
    long mLastClickTime=0,mLastMessageTime=0,mLastSearchTime=0,mLastKeyClickTime=0;
    /**
     * HTML of every shown line, newest first. showText() and showReceivedText() prepend to it and
     * re-render the whole string each time, so it grows for the life of the activity.
     */
    String textoRecibido="";
     boolean primerVez=true;
     /**
      * Assigned by runServer() on the listener thread and closed by shutdownServer() and
      * escuchar(). Closing it makes a blocked accept() throw, which ends runServer()'s loop.
      */
     BluetoothServerSocket _serverSocket;
	 private BluetoothAdapter _bluetooth;
	 /**
	  * The thread running runServer(); replaced by each escuchar() call and set to null by
	  * shutdownServer().
	  */
	 private Thread _serverWorker;
	 boolean esNumericKeyBoardShowing=false;
	 boolean esMayusculasKeyBoardShowing=false;
	
	private Handler _handler = new Handler();

	EditText txtSend,txtReceive;
	Button btnPrinter;
    Spinner spDevices;
    /**
     * Written by sendToDevice()'s worker thread just before it posts to handlerError, which shows
     * it in a toast.
     */
    String mensaje="";
    String textEnviado="";
    String bmac="";
    String bname="";
    ProgressDialog progressDialogSearch;
    String currentDevice;
    /**
     * Selected spinner position, set by the listener. showReceivedText() maps 2 to 8 to colours;
     * 1, the start value, and every other position give blue.
     */
    int posSpinner=1;
    ProgressDialog progressDialog;
    /**
     * The saved list split on "(*)"; the spinner adapter is built straight from this array. An
     * empty saved string splits to one blank entry, which is why a blank selected item means "no
     * device saved".
     */
    String[] listadoDispositivos;

    byte [] datos;
    Vector<Byte> listadoBytes;
    String data;

 
	//=============================================================================
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
						
       setContentView(R.layout.main7);

        txtSend = findViewById(R.id.txtSend);
        txtReceive = findViewById(R.id.txtReceive);
        // Needs txtSend, so it must follow the findViewById() above.
        SetKeyListener();

        _bluetooth = BluetoothAdapter.getDefaultAdapter();
        // enable() only starts turning the adapter on and returns at once, so the adapter may
        // still be off when escuchar() runs below.
        onBluetooth();

        // Opens the system discoverability request; the user must accept it.
        makeDiscoverable();

        if (_bluetooth != null) {
            bmac=_bluetooth.getAddress();
            bname=_bluetooth.getName();
        }


        spDevices = findViewById(R.id.spDevices);
        final SharedPreferences preferences = this.getSharedPreferences("atributos", Context.MODE_PRIVATE);
        // One string holding every known device as "name - mac", joined with "(*)".
        String devices=preferences.getString("dispositivos","");

        listadoDispositivos=split(devices,"(*)");
        // Text of the last selected entry, written by the spinner listener.
        currentDevice=preferences.getString("actual", "");

        cargarSpinner();

        int  index=-1;

        // Looks for an exact text match; for saved "Tab - X" and list ["Pc - Y", "Tab - X"] the
        // index is 1.
        for (int i=0;i<listadoDispositivos.length;i++)
        {
            if (currentDevice.equals(listadoDispositivos[i])) { index=i; break; }
        }

        // When the saved entry is not in the list, the spinner keeps its default first item.
        if (index!=-1) spDevices.setSelection(index);

        // Starts the listener thread; this is the only shown caller of escuchar().
        escuchar();
		 			
	}

     @Override
     protected void onDestroy()
     {
         super.onDestroy();

         // Stops the listener and closes the server socket so a blocked accept() returns.
         shutdownServer();
         if (_bluetooth!= null) {
             _bluetooth.cancelDiscovery();
         }

         try
         {
             // unregisterReceiver() throws when the receiver was never registered, which is the
             // case when no search was started, so the exception is swallowed.
             if (receiver!=null) unregisterReceiver(receiver);
         }
         catch (Exception ignored){}

     }

    @Override
	protected void finalize() throws Throwable {
		super.finalize();

		// Exceptions inside shutdownServer() are caught, so repeating it after onDestroy() does
		// not throw.
		shutdownServer();
	}
	 //=====================================================================
    private void shutdownServer() {

		    		try {
			    			if (_serverWorker != null) {
			    			
			    				_serverWorker.stop();
			    				_serverWorker.interrupt();
			    			}
		    		
		    		} catch (Exception ex) {

		    		} finally {
		    			
		    			// Cleared in finally so the reference is dropped even when stopping the
		    			// thread throws.
		    			_serverWorker = null;
		    		}
    			
	    			if (_serverSocket != null) {
	    				
	    				try {
	    					_serverSocket.close();
		    			
	    				} catch (Exception ex) {
	    					
	    				}
	    			}
    }
     public void onButtonControlPanel(View view)
    {

        // The items shown are handled by onOptionsItemSelected().
        this.openOptionsMenu();

    }
    BluetoothSocket socket = null;
    /**
     * Runs after a successful send. It clears the sending flag and acomulado and closes the
     * send's socket, passed in msg.obj.
     */
    private Handler handlerFinish = new Handler() {
		public void handleMessage(Message msg) {
            // The socket posted by sendToDevice(); it was already closed there, and closing again
            // is wrapped in a try.
            BluetoothSocket socket=(BluetoothSocket)msg.obj;

            // Runs on the main thread; SendText() sets it to true before each send.
            enviando=false;
            acomulado="";
	    	if (socket!=null) {
    			try {
    			socket.close();
    			} catch (Exception e) {}
	    	}

		}
	};
    /**
     * Runs after a failed send. Unlike handlerFinish, it leaves acomulado unchanged, and it shows
     * the reason.
     */
    private Handler handlerError = new Handler() {
		public void handleMessage(Message msg) {
            BluetoothSocket socket=(BluetoothSocket)msg.obj;
            // mensaje was set by the sender thread before this message was posted, so the toast
            // shows this send's reason.
            Toast.makeText(ServerSocketActivity.this, mensaje, Toast.LENGTH_LONG).show();

            enviando=false;
	    	if (socket!=null) {
    			try {
    			socket.close();
				} catch (Exception e) {}
	    	}

		}
	};

     public void onRefresh (View view)
    {
        try
        {
            // Stops listening without starting again; escuchar() is what restarts it.
            shutdownServer();
            socket=null;
        }
        catch (Exception E){}

    }

    private void onBluetooth() {
			if (_bluetooth != null) {
				
				// Only calls enable() while the adapter is off, without asking the user.
				if (!_bluetooth.isEnabled())
				{
					_bluetooth.enable();
                    Log.i("Log", "Bluetooth is Enabled");
				}
			} 
	}
	//=====================================================================
        private void makeDiscoverable() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Duration is given in seconds.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
        startActivity(discoverableIntent);
        Log.i("Log", "Discoverable ");
        }
//=====================================================================
      @Override
     protected void onResume() {
        // Also runs right after onCreate(), so the spinner is built twice at start; later runs
        // pick up list changes made while the screen was away.
        super.onResume();

         final SharedPreferences preferences = this.getSharedPreferences("atributos", Context.MODE_PRIVATE);
         String devices=preferences.getString("dispositivos","");

         listadoDispositivos=split(devices,"(*)");
         currentDevice=preferences.getString("actual", "");

         cargarSpinner();

         // With a saved selection the exact entry is reselected, as in onCreate().
         if (!currentDevice.equals("")) {

             int  index=-1;

             for (int i=0;i<listadoDispositivos.length;i++)
             {
                 if (currentDevice.equals(listadoDispositivos[i])) { index=i; break; }
             }

             if (index!=-1) spDevices.setSelection(index);


         }
         else
         {
             // With no saved selection but a non-empty list, the first entry is chosen, which
             // makes the listener store it as "actual".
             if (!devices.equals(""))
             {
                 spDevices.setSelection(0);
             }
         }

        }


    // Reads the incoming text from a connected client and hands it to the UI
    public class socketThread extends Thread
    {
        /**
         * The accepted connection; this thread owns it and closes it in finally.
         */
        public BluetoothSocket socket;
        public socketThread(BluetoothSocket socket)
        {
            this.socket=socket;
        }
        public void run() {

        try {

            // A 10-byte buffer, so longer text takes many reads; the bytes are gathered in order
            // in the Vector.
            byte[] buffer=new byte[10];

            if (socket != null) {

                // Reads until the sender closes the connection, as sendToDevice() does after each
                // message. End of stream gives -1, or an exception on Android; with nothing read,
                // data is empty and no message is sent.
                int bytes = socket.getInputStream().read(buffer);

                Vector<Byte> listadoBytes = new Vector<Byte>();

                while (bytes > 0) {
                    for (int i = 0; i < bytes; i++) {
                        listadoBytes.add(buffer[i]);

                    }
                    try { bytes = socket.getInputStream().read(buffer); } catch (Exception e) { bytes = -1; }
                }

                // Copies the boxed bytes into a plain array for decoding.
                byte[] datos = new byte[listadoBytes.size()];

                for (int i = 0; i < listadoBytes.size(); i++) {
                    datos[i] = listadoBytes.elementAt(i).byteValue();

                }

                // Decoding once after the stream ends keeps a multi-byte UTF-8 character whole
                // even when it was split across two 10-byte reads.
                String data = new String(datos, "UTF-8");

                if (!data.equals("")) {
                    // Views may only be changed on the main thread, so the text goes through the
                    // handler rather than being shown here.
                    Message message=new Message();
                    message.obj = data;
                    mReceivedTextHandler.sendMessage(message);
                }
            }

        } catch (Exception e) {
        } finally {
            // Closes the socket whether reading ended normally or failed.
            try { socket.close(); } catch (Exception e) {}
        }

    }//Run

        public void run_() {

        }

    }

        // Stores a found device ("name - mac") in the saved device list
        public class tarea extends Thread
        {
        /**
         * The remote name is joined into valor; a null name becomes the text "null" through string
         * concatenation.
         */
        public String name;
        public String address;
        public tarea(String name,String address)
        {
            this.name=name;
            this.address=address;
        }

        public void run_() {

        }

            public void run() {

            // The class lock serializes the read-modify-write of "dispositivos" between tarea
            // threads started at once, as several discovery results can be; without it two threads
            // could read the same old list and one addition would be lost.
            synchronized (ServerSocketActivity.class) {
            try {
                String valor=this.name+" - "+this.address;

                final SharedPreferences preferences = getSharedPreferences("atributos", Context.MODE_PRIVATE);

                String devices = preferences.getString("dispositivos","");
                String[] listadoDispositivos=split(devices,"(*)");

                int  index=-1;

                for (int i=0;i<listadoDispositivos.length;i++)
                {
                    // An exact "name - mac" match means the device is already saved, and nothing
                    // is written or refreshed.
                    if (listadoDispositivos[i].equals(valor)) { index=i; break; }
                }

                if (index==-1)//No existe tal dispositivo con ese nombre
                {
                    index=-1;

                    for (int i=0;i<listadoDispositivos.length;i++)
                    {
                        // A match on the address alone finds the same device saved under another
                        // name.
                        if (listadoDispositivos[i].endsWith(address)) { index=i; break; }
                    }

                    if (index==-1)//No existe tal dispositivo en esa lista
                    {
                        SharedPreferences.Editor editor = preferences.edit();

                        // The separator is added only between entries, so a later split() gives no
                        // blank element: "" then "A - 1" gives "A - 1", and adding "B - 2" gives
                        // "A - 1(*)B - 2".
                        if (!devices.equals("")) editor.putString("dispositivos", devices+"(*)"+valor);
                        else editor.putString("dispositivos",valor);

                        // commit() writes synchronously, which is acceptable here because this
                        // runs off the main thread.
                        editor.commit();

                        // refresh() posts the spinner rebuild to the main thread.
                        refresh();

                    }
                    else //Si reemplaza el nombre si existe la mac
                    {


                        // Keeps the entry's position in the list and only replaces its text.
                        listadoDispositivos[index]=valor;


                        String resultado="";

                        // Rejoins the entries with "(*)" and no leading separator, in the same
                        // format as the append branch.
                        for (String v : listadoDispositivos)
                        {

                            if (resultado.equals("")) resultado=v;
                            else resultado=resultado+"(*)"+v;
                        }


                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString("dispositivos", resultado);

                        editor.commit();

                        refresh();




                    }


                }



            } catch (Exception e) {}
            }

        }//Run

        }//Public Class
          /**
           * Set by SendText() before each send and cleared by handlerFinish or handlerError when
           * the send ends.
           */
          boolean enviando=false;
  	//=====================================================================
      protected void listen() {

     }
      /**
       * Stops any earlier listener before starting a new one, so only one thread calls runServer()
       * at a time.
       */
      public void escuchar()
      {
          try {
              if (_serverWorker != null)
              {
                  _serverWorker.stop();
                  _serverWorker.interrupt();
              }
          }
          catch (Exception ex) {

          } finally {

              _serverWorker = null;
              // Closing the old server socket makes its blocked accept() throw, so the old
              // runServer() leaves its loop.
              if (_serverSocket != null) try { _serverSocket.close(); } catch (Exception ex) {}
          }

          // A fresh thread per call, since a started thread cannot be started again.
          _serverWorker = new Thread() {
              public void run() {

                  runServer();
              }
          };//Listen Worker

          _serverWorker.start();//Thread
      }

      public void runServer()
      {
          try
          {
              // Must use the same UUID as sendToDevice() so that both sides agree on the
              // service. PROTOCOL_SCHEME_RFCOMM is only the service record name.
              _serverSocket =_bluetooth.listenUsingRfcommWithServiceRecord(PROTOCOL_SCHEME_RFCOMM,
                      UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

              // Accepts connections one after another; each is handed to its own threads so
              // accept() can be called again at once.
              while(true)
              {
                BluetoothSocket socket = _serverSocket.accept();

                // Records the caller in the saved list before its text is read.
                new tarea(socket.getRemoteDevice().getName(),socket.getRemoteDevice().getAddress()).start();

                if (socket != null) {

                    try {
                        // mostrarToast() posts to the main thread, as this runs on the listener
                        // thread.
                        mostrarToast("\nName: "+socket.getRemoteDevice().getName()+"\nAddress: "+socket.getRemoteDevice().getAddress());
                    } catch(Exception e){}

                    // Reading happens on its own thread, because socketThread blocks until the
                    // sender closes.
                    new socketThread(socket).start();



              }
              }


          }
          catch(Exception e)
          {}
      }

     
      
         public void showText(String text)
         {

             // Escaping makes characters such as < and & show literally instead of being read as
             // markup by Html.fromHtml().
             String textoHtml = TextUtils.htmlEncode(text);

             // The new line goes in front, so the newest text is at the top.
             Spanned salida= Html.fromHtml("<font color=\"black\">> "+textoHtml+"</font><br>"+textoRecibido);

            textoRecibido="<font color=\"black\">> "+textoHtml+"</font><br>"+textoRecibido;

             txtSend.setText("");

             txtReceive.setText(salida);

         }

         // Colours the sender part ("sender:text") according to the selected device position
         public void showReceivedText(String text)
         {
             // The part before the first ":" is treated as the sender name.
             String[] partes = split(text, ":");

             // With no ":" the whole text is shown escaped and uncoloured.
             if (partes.length > 1)
             {
                 String color;

                 if (posSpinner==2) color="green";
                 else if (posSpinner==3) color="fuchsia";
                 else if (posSpinner==4) color="gray";
                 else if (posSpinner==5) color="orange";
                 else if (posSpinner==6) color="purple";
                 else if (posSpinner==7) color="maroon";
                 else if (posSpinner==8) color="yellow";
                 else color="blue";

                 // The body is everything after the first colon: "pc:hi:there" gives the coloured
                 // "pc:" followed by "hi:there".
                 String linea="<font color=\""+color+"\">"+TextUtils.htmlEncode(partes[0])+":</font>"+TextUtils.htmlEncode(text.substring(partes[0].length()+1))+"<br>";

                 Spanned salida= Html.fromHtml(linea+textoRecibido);

                 textoRecibido=linea+textoRecibido;

                 txtReceive.setText(salida);
             }
             else
             {
                 textoRecibido=TextUtils.htmlEncode(text)+"<br>"+textoRecibido;
                 txtReceive.setText(Html.fromHtml(textoRecibido));
             }
         }
         /**
          * Drops any message that arrives within 100 ms of the previous one. This shares
          * mLastMessageTime with mHandler, so the two throttle each other.
          */
         Handler mReceivedTextHandler = new Handler() {
             public void handleMessage(Message msg) {

                 // only allow one click per :100ms
                 if ( SystemClock.elapsedRealtime() - mLastMessageTime >= 100){
                     mLastMessageTime = SystemClock.elapsedRealtime();

                     // Runs on the main thread, so it may update txtReceive.
                     showReceivedText(msg.obj.toString());

                 }


             }
         };
         /**
          * Registered for found-device and discovery-finished broadcasts by refreshDevices() and
          * unregistered in onDestroy().
          */
         private final BroadcastReceiver receiver = new BroadcastReceiver() {

             public void onReceive(Context context, Intent intent) {
                 String action = intent.getAction();

                 if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                     final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                     runOnUiThread(new Runnable() {
                          @Override
                          public void run() {

                              String name=device.getName();
                              String mac=device.getAddress();

                              // tarea saves the device and rebuilds the spinner through refresh().
                              new tarea(name,mac).start();
                          }
                       });

                 } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                     if (progressDialogSearch != null && progressDialogSearch.isShowing())
                     {
                         // Closes the "Search Devices" dialog opened by refreshDevices().
                         progressDialogSearch.dismiss();
                     }

                     // split() always returns at least one element, so the spinner always has an
                     // item; a blank one means the saved list is still empty.
                     if (spDevices.getSelectedItem().toString().equals("")==true)
                     {
                         Toast toast=Toast.makeText(ServerSocketActivity.this, "No Devices Found: ", Toast.LENGTH_SHORT);
                         toast.setDuration(1000);
                         toast.setGravity(Gravity.CENTER, 0, 0);
                         toast.show();
                     }else
                     {
                         // getCount() counts every saved entry, including those found by earlier
                         // searches or connections, not only this search.
                         Toast toast=Toast.makeText(ServerSocketActivity.this, "Total Devices Found: "+spDevices.getCount(), Toast.LENGTH_SHORT);
                         toast.setDuration(1000);
                         toast.setGravity(Gravity.CENTER, 0, 0);
                         toast.show();

                     }

                 }
             }
         };

public static void vibratePhone(Activity activity) {

        Vibrator v = (Vibrator) activity.getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 1000 ms.
        v.vibrate(1000);
        
}
  @Override
  public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Exit?")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Stops the server before finish(); onDestroy() calls shutdownServer()
                        // again, which is harmless because its exceptions are caught.
                        shutdownServer();

                        dialog.cancel();
                        finish();

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

public void exit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Exit?")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Same confirmation as onBackPressed(), reached from the menu's exit item.
                        shutdownServer();

                        dialog.cancel();
                        finish();

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

public void mostrarToast(final String device)
{

        // Called from the listener thread, so the toast must be posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                    Toast toast=Toast.makeText(ServerSocketActivity.this, "Received Text From: "+device, Toast.LENGTH_SHORT);
                    toast.setDuration(1000);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();



            }
        });
        
}

/**
 * Splits on the literal text of regex, not on a regular expression. "a(*)b" gives ["a", "b"],
 * "a(*)" gives ["a", ""], and "" gives [""], so the result never has zero elements.
 */
public String[] split(String original,String regex) {

        int startIndex = 0;
        Vector nodes= new Vector();
        int index = original.indexOf(regex);

        while(index >= 0) {
            nodes.addElement( original.substring(startIndex, index) );
            startIndex = index + regex.length();
            index = original.indexOf(regex, startIndex);

        }

        // The text after the last separator, possibly empty, is always added.
        nodes.addElement( original.substring(startIndex));
        String[] retval= new String[nodes.size()];

        if( nodes.size() > 0) {
            for(int i=0; i<nodes.size(); i++)  {
                retval[i] = (String)nodes.elementAt(i);
            }
        }
        return retval;
}
      public void Imprimiendo(BluetoothSocket sk,String texto)
      {

      }
      public void SendText(String texto)
      {
          // A blank item is the entry an empty saved list produces, so no device is known.
          if (spDevices.getSelectedItem().toString().equals("")) {

              // Dropped so the prefix is not sent with a later key.
              acomulado="";
              AlertDialog.Builder builder = new AlertDialog.Builder(this);
              builder.setMessage("Please select a Remote Device")
                      .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {
                                 dialog.cancel();
                          }
                       });

              AlertDialog alert = builder.create();
              alert.show();



          }
          else
          {
              enviando=true;
              // The spinner text has the form "name - mac", which sendToDevice() splits.
              sendToDevice(spDevices.getSelectedItem().toString(), texto);
          }

      }
      private void sendToDevice(final String deviceEntry, final String letra) {
          // Each message opens its own connection on a new thread so the blocking connect does not
          // hold up the main thread.
          new Thread(new Runnable(){
              public void run() {
                  BluetoothSocket socket=null;
                  try{
                      Looper.prepare();
                      UUID id=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                      if (_bluetooth==null) return;
                      if (_bluetooth.isEnabled()==false) return;

                      // datosBT[1] is the text after the first " - ", used as the remote address.
                      String[] datosBT = split(deviceEntry," - ");
                      BluetoothDevice device=_bluetooth.getRemoteDevice(datosBT[1]);

                      if(device==null) return;

                      socket=device.createRfcommSocketToServiceRecord(id);
                      // connect() blocks until the link is up or fails; a failure goes to the
                      // catch and handlerError.
                      socket.connect();
                      Thread.sleep(5);
                      // The writer wraps the socket's stream; closing it below also closes that
                      // stream.
                      PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                      out.print(letra);
                      out.flush();//Para enviar los datos

                      out.close();
                      // Closing ends the stream on the receiving side, which is what lets its
                      // socketThread finish reading and show the text.
                      socket.close();
                      // Posts to a handler bound to the main thread, where enviando and acomulado
                      // are reset.
                      handlerFinish.obtainMessage(0, socket).sendToTarget();

                      Looper.myLooper().quit();

                  } catch(Exception e){

                      String value=e.getMessage();
                        // The exception's message, when there is one, is added after "Motivo:".
                        mensaje = "not sending.";
                      if (value != null) {

                            mensaje = mensaje + "\n\nMotivo: " + value;

                      }

                      // socket may still be null here when the failure came before it was created.
                      handlerError.obtainMessage(0, socket).sendToTarget();

                  }



              }

          }).start();

      }
      public String formatoPrueba()
      {
          
           return txtSend.getText().toString();


      }
	  public void cargarSpinner()
	  {

        // A new adapter from listadoDispositivos each time, so a rebuilt array takes effect.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,listadoDispositivos);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDevices.setAdapter(adapter);

        // The listener stores the selection in "actual" and updates posSpinner.
        spDevices.setOnItemSelectedListener(listener);
	  }
          /**
           * Stores the chosen entry as "actual" so it is reselected later, and keeps its position
           * for the colours in showReceivedText(). A blank entry is never stored.
           */
          AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                    // A refresh that replaces the adapter before this runs leaves no child to style;
                    // the new adapter's own selection styles it.
                    if (adapter.getChildAt(0) != null) {
                    ((TextView) adapter.getChildAt(0)).setTextColor(Color.WHITE);
	                ((TextView) adapter.getChildAt(0)).setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    // Read from spDevices rather than the adapter argument; both refer to the same
                    // spinner here.
                    currentDevice=spDevices.getSelectedItem().toString();
                    posSpinner=position;

                    if (!currentDevice.equals(""))
                    {
                        // Same "atributos" file as the rest of the activity, reached through the
                        // application context.
                        final SharedPreferences preferences = getApplicationContext().getSharedPreferences("atributos", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("actual", currentDevice);

                        editor.commit();
                    }


                    }
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
            };//Listeners
	  
	 public void mostrarMensaje()
	{
	 
	 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please Search a Bluetooth device")
                       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                
                                                      dialog.cancel();
                                                }
                                      });

                AlertDialog alert = builder.create();
                alert.show();
	 
	}
	 
	public static String enter()
	{
	
	// Carriage return plus line feed.
	return "\r\n";
	
	}
	 
	 
	/**
	 * tarea calls this from background threads, so the rebuild is posted to the main thread. It
	 * follows the same selection rules as onResume().
	 */
	public void refresh() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                        final SharedPreferences preferences = getSharedPreferences("atributos", Context.MODE_PRIVATE);
                        String devices=preferences.getString("dispositivos","");

                        // Re-reads the list tarea just committed.
                        listadoDispositivos=split(devices,"(*)");
                        currentDevice=preferences.getString("actual", "");

                        cargarSpinner();

                        if (!currentDevice.equals("")) {

                            int  index=-1;

                            for (int i=0;i<listadoDispositivos.length;i++)
                            {
                                if (currentDevice.equals(listadoDispositivos[i])) { index=i; break; }
                            }

                            // Keeps the user's current choice after the list changes, when it is
                            // still present.
                            if (index!=-1) spDevices.setSelection(index);


                        }
                        else
                        {
                            if (!devices.equals(""))
                            {
                                spDevices.setSelection(0);
                            }
                        }



            }
        });
	}//Refresh
 
public void SetKeyListener()
{ 
    // Returning true consumes both the down and up key events for Enter, so the field gets no line
    // break from key events.
    txtSend.setOnKeyListener(new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        { 
            // Swallow the "enter" key
            if ((keyCode == KeyEvent.KEYCODE_ENTER) )
            {

                return true;
            }
        return false;
        }
    }); 
}

public static void buttonEffect(View button){
    // Tints the background while pressed and clears the tint on release or cancel.
    button.setOnTouchListener(new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.getBackground().setColorFilter(0x77000000,PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    v.getBackground().clearColorFilter();
                    v.invalidate();
                    break;
                }
                
            }
            // Returning true consumes every touch event, so the view's own click handling does not
            // run for it.
            return true;
        }
        
    });
    
}
 
 

@Override
public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		
		return true;
}
@Override
public boolean onOptionsItemSelected(MenuItem item) {
		
		// Opens the system Bluetooth settings screen.
		if(item.getItemId()==R.id.btnConfig) {
		
		startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
		
		}

if(item.getItemId()==R.id.btnMakeDiscoverable) {
		
		makeDiscoverable();
		
		}

if(item.getItemId()==R.id.btnExit) {

		exit();

		}
		
		
		// Returns true for every item, handled or not.
		return true;


		
}


 public void addView()
{

}

 /**
  * Ignores clicks within 50 ms of the previous one. Each key sends acomulado plus one letter, in
  * upper case when esMayusculasKeyBoardShowing is set.
  */
 public void onClick(View view)
{    

    // ignore clicks closer than 50ms apart

             if ( SystemClock.elapsedRealtime() - mLastKeyClickTime < 50){

                 return;

             }
             // Recorded only for accepted clicks, so a steady stream of fast taps still passes one
             // in every 50 ms window.
             mLastKeyClickTime = SystemClock.elapsedRealtime();


    int id=view.getId();

    // Each branch picks one letter by button id and sends acomulado plus that letter through
    // SendText().
    if (id==R.id.btnq)
    {
        if (esMayusculasKeyBoardShowing==true)
        {
            SendText(acomulado+"Q");
        }
        else SendText(acomulado+"q");

    }
   else if (id==R.id.btnw)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"W");
       }
       else SendText(acomulado+"w");

   }
   else if (id==R.id.btne)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"E");
       }
       else SendText(acomulado+"e");

   }
   else if (id==R.id.btni)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"I");
       }
       else SendText(acomulado+"i");

   }
   else if (id==R.id.btno)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"O");
       }
       else SendText(acomulado+"o");

   }
   else if (id==R.id.btnp)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"P");
       }
       else SendText(acomulado+"p");

   }
  else if (id==R.id.btna)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"A");
       }
       else SendText(acomulado+"a");

   }
   else if (id==R.id.btns)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"S");
       }
       else SendText(acomulado+"s");

   }
   else if (id==R.id.btnd)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"D");
       }
       else SendText(acomulado+"d");

   }
   else if (id==R.id.btnx)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"X");
       }
       else SendText(acomulado+"x");

   }
   else if (id==R.id.btny)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"Y");
       }
       else SendText(acomulado+"y");

   }
   else if (id==R.id.btnz)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"Z");
       }
       else SendText(acomulado+"z");

   }
   else if (id==R.id.btnu)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"U");
       }
       else SendText(acomulado+"u");

   }
   else if (id==R.id.btnv)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"V");
       }
       else SendText(acomulado+"v");

   }
  else if (id==R.id.btnw)
   {
       if (esMayusculasKeyBoardShowing==true)
       {
           SendText(acomulado+"W");
       }
       else SendText(acomulado+"w");

   }

}
private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.7F);
public void addEfectoBotones()
{}

Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {

       // only allow one click per :100ms
                 if ( SystemClock.elapsedRealtime() - mLastMessageTime >= 100){
                  // Shares mLastMessageTime with mReceivedTextHandler, so a message on either
                  // handler can drop one on the other within 100 ms.
                  mLastMessageTime = SystemClock.elapsedRealtime();

                  showText(msg.obj.toString());

              }


    }
 };

public void onClick2(View view)
{    

             if ( SystemClock.elapsedRealtime() - mLastKeyClickTime < 50){

                 return;

             }
             mLastKeyClickTime = SystemClock.elapsedRealtime();

    // Looks the spinner up again before reading its selection.
    spDevices=findViewById(R.id.spDevices);

    if (spDevices.getSelectedItem().toString().equals(""))
    {
        Toast toast= Toast.makeText(ServerSocketActivity.this,
                "Please Search or Select Device", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
   else{Toast toast=Toast.makeText(ServerSocketActivity.this, "***** Connecting Please Wait A Moment *****", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // Sends the same prefix and letter as the q key in onClick().
        SendText(acomulado+"q");
    }

}
/**
 * Prefix sent before each letter. handlerFinish clears it after a successful send and SendText()
 * clears it when no device is selected; handlerError leaves it unchanged.
 */
public String acomulado="";
public void onClickKeyBoardSimbols(View view)
{

}
public void onClickNumericKeyBord(View view)
{

}
public void onClickMayusculasMinusculas(View view)
{
    // Switches the letters onClick() sends between upper and lower case.
    esMayusculasKeyBoardShowing=!esMayusculasKeyBoardShowing;
}
public void onClickRefresh(View view)
{
    refreshDevices();
 
 
}
public void onClickRestartApp(View view)
{

        // commit() writes synchronously, so "tab" is on disk before System.exit() ends the process
        // below.
        SharedPreferences restores = this.getSharedPreferences("opciones", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = restores.edit();

        edit.putString("tab", "mouse");

        edit.commit();


        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage( getPackageName());
	    // Builds an intent that clears the task and starts the launch activity as its root.
	    Intent mIntent = IntentCompat.makeRestartActivityTask(mStartActivity.getComponent());
	    startActivity(mIntent);
    System.exit(0);

}
public void refreshDevices()
{
        if (_bluetooth == null) return;

        // Ignores requests within 2000 ms of the previous search.
        if ( SystemClock.elapsedRealtime() - mLastSearchTime < 2000){
            return;
        }

        mLastSearchTime = SystemClock.elapsedRealtime();

	progressDialogSearch = new ProgressDialog(this);
    progressDialogSearch.setMessage("Search Devices.....");
    progressDialogSearch.show();
    
    
    // Each accepted search registers the receiver for found devices and for the end of discovery.
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    registerReceiver(receiver, filter);
    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    registerReceiver(receiver, filter);
    
    doDiscovery();
    
    
}

private void doDiscovery() 
{
         // A running discovery is cancelled first so a new one starts from the beginning.
         if (_bluetooth.isDiscovering()) 
         {           
             _bluetooth.cancelDiscovery();        
         } 
         
    // Results arrive asynchronously through the receiver as ACTION_FOUND broadcasts, then
    // ACTION_DISCOVERY_FINISHED.
    _bluetooth.startDiscovery();	 
}



}
