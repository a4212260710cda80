/*
 * Runs as an Android service that sends one JSON command at a time to a station over TCP and hands
 * back the text reply. Each public command method sets one boolean flag, runs the Connection
 * runnable on a new thread and joins it. Connection connects to CloudParameter.ipaddress on port
 * 1830, puts the single key chosen by the first set flag into a JSON object, writes it as UTF-8,
 * and reads until an end marker. The reply goes into the static result, which the method returns.
 * The socket, streams, flags and result are shared fields, so each call relies on being the only
 * exchange in progress.
 */
package src.filter.iwater;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class ESPsocketcmd extends Service {

	/**
	 * Port used for every connection opened by Connection.
	 */
	static int serverPort = 1830;
	public static final String BROADCAST_ACTION = "net.macdidi.broadcast01.action.MYBROADCAST01";
	JSONObject wifiObject;
	private Context mContext;
	/**
	 * Static, so every instance of this service shares the socket and streams; each run of
	 * Connection replaces all three.
	 */
	public static Socket clientSocket;
	public static DataInputStream dIn;
	public static DataOutputStream dOut;
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	private Thread thread;
	/**
	 * Static reply slot: Connection sets it to "" when it starts and to the whole buffered reply
	 * once the end marker appears; the command methods return it after join.
	 */
	public static String result = "";
	/**
	 * Each command method sets exactly one flag and clears it after join. Connection tests them in
	 * the order email, timezone, updatetime, broadcastoff, updatefw, readfw, stationrbt, and if
	 * none is set the command is "{}". If join is interrupted the reset is skipped, so the flag
	 * stays true and outranks later flags.
	 */
	boolean socketemail = false;
	boolean sockettimezone = false;
	boolean socketupdatetime = false;
	boolean socketbroadcastoff = false;
	boolean socketupdatefw = false;
	boolean socketreadfw = false;
	boolean socketstationrbt = false;
	int wrssi;

	/**
	 * Sends the test broadcast three times before super.onCreate; a failure in any send is only
	 * logged and the service is still created.
	 */
	public void onCreate() {
		try {
			SendServiceBroadCast();
			SendServiceBroadCast();
			SendServiceBroadCast();
		} catch (Exception e) {
			Log.e("ed", "g=" + e);
			Log.e("ed", "#########GGGGGGGGGGG");
		}
		super.onCreate();
	}

	// Service被終止時執行
	public void onDestroy() {
		super.onDestroy();

	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each call sends the broadcast with extra "value" = 1000 to any receiver registered for that
	 * action.
	 */
	public void SendServiceBroadCast() throws InterruptedException {
		Intent intent = new Intent();
		intent.setAction("me.homeway.servicebinder.BroadcastTest");
		intent.putExtra("value", 1000);
		sendBroadcast(intent);
		Log.e("ed", "---------------#########");
	}

	/**
	 * The flag picks the JSON key in Connection. join blocks the caller until the exchange ends,
	 * which the socket's timeouts bound. Each exchange clears result first, so a failed or
	 * unterminated exchange returns "".
	 */
	public String set_email() {
		try {
			socketemail = true;
			thread = new Thread(Connection);
			thread.start();
			thread.join();
			socketemail = false;
		} catch (Exception ex) {
			Log.e("ed", "ex=" + ex);
		}
		return result;

	}

	public String set_timezone() {
		try {
			sockettimezone = true;
			thread = new Thread(Connection);
			thread.start();
			thread.join();
			sockettimezone = false;
		} catch (Exception ex) {
			Log.e("ed", "ex=" + ex);
		}
		return result;

	}
	/**
	 * Sets time_interval to "read" before the thread starts, so the updatetime key carries "read";
	 * set_time sends whatever time_interval the caller stored.
	 */
	public String read_time() {
		try {
			socketupdatetime = true;
			CloudParameter.time_interval = "read";
			thread = new Thread(Connection);
			thread.start();
			thread.join();
			socketupdatetime = false;
		} catch (Exception ex) {
			Log.e("ed", "ex=" + ex);
		}
		return result;

	}
	/**
	 * Sends espversion:read; time_interval is set to "read" only after the exchange, so it affects
	 * a later set_time, not this call.
	 */
	public String read_fwversion() {
		try {
			socketreadfw = true;
			thread = new Thread(Connection);
			thread.start();
			thread.join();
			CloudParameter.time_interval = "read";
			socketreadfw = false;
		} catch (Exception ex) {
			Log.e("ed", "ex=" + ex);
		}
		return result;

	}

	public String set_time() {
		try {
			socketupdatetime = true;
			thread = new Thread(Connection);
			thread.start();
			thread.join();
			socketupdatetime = false;
		} catch (Exception ex) {
			Log.e("ed", "ex=" + ex);
		}
		return result;

	}

	public String close_rssi() {

		try {
			socketbroadcastoff = true;
			thread = new Thread(Connection);
			thread.start();
			thread.join();
			socketbroadcastoff = false;
		} catch (Exception ex) {
			Log.e("ed", "ex=" + ex);
		}
		return result;

	}
	public String reboot() {

		try {
			socketstationrbt = true;
			thread = new Thread(Connection);
			thread.start();
			thread.join();
			socketstationrbt = false;
		} catch (Exception ex) {
			Log.e("ed", "ex=" + ex);
		}
		return result;

	}

	/**
	 * The value sent is the literal "url"; with socketupdatefw set, Connection waits up to 120 s
	 * per read and looks for endUpdatefw.
	 */
	public String set_ota() {

		try {
			socketupdatefw = true;
			thread = new Thread(Connection);
			thread.start();
			thread.join();
			socketupdatefw = false;
		} catch (Exception ex) {
			Log.e("ed", "ex=" + ex);
		}
		return result;

	}

	/**
	 * sendbyte and statuscmd belong to the one Runnable instance, so every exchange overwrites
	 * them.
	 */
	private Runnable Connection = new Runnable() {
		byte[] sendbyte;
		byte[] statuscmd;

		@Override
		public void run() {
			result = "";
			try {

				// 連接server
				InetAddress serverAddress = InetAddress.getByName(CloudParameter.ipaddress);
				clientSocket = new Socket();
				clientSocket.connect(new InetSocketAddress(serverAddress, serverPort), 5000);
				// A station that stops answering ends the exchange. The OTA reply comes only once
				// the update is done, so it may take longer.
				clientSocket.setSoTimeout(socketupdatefw ? 120000 : 10000);
				JSONObject wifiObject = new JSONObject();

				Log.e("ed", "CloudParameter.emailcld=" + CloudParameter.emailcld);
				if (socketemail) {
					wifiObject.put("email", CloudParameter.emailcld);
				} else if (sockettimezone) {
					wifiObject.put("timezone", CloudParameter.zoneid);
				} else if (socketupdatetime) {
					wifiObject.put("updatetime", CloudParameter.time_interval);
				} else if (socketbroadcastoff) {
					wifiObject.put("broadcast", "off");
				}
				else if (socketupdatefw) {
					wifiObject.put("updatefw", "url");
				}else if (socketreadfw) {
					wifiObject.put("espversion", "read");
				}
				else if (socketstationrbt) {
					wifiObject.put("settingwifi", "off");
				}

				statuscmd = wifiObject.toString().getBytes("utf-8");

				// The hex round trip gives back the same bytes, so sendbyte equals statuscmd: for
				// example {0x7B} becomes "7B" and then {0x7B} again.
				String hexData = bytesToHex(statuscmd);
				sendbyte = hexStringToByteArray(hexData);

				dOut = new DataOutputStream(clientSocket.getOutputStream());
				// The JSON goes out with no length prefix or terminator; the station's reply is
				// delimited only by the end marker checked below.
				dOut.write(sendbyte);

				dIn = new DataInputStream(clientSocket.getInputStream());
				StringBuilder sbff = new StringBuilder();

				// The reply is read as UTF-8 text, up to 4 chars at a time, and only the chars
				// read are appended, until an end marker is seen or the stream ends.
				InputStreamReader reader = new InputStreamReader(dIn, "UTF-8");
				char[] buffer = new char[4];
				int n;
				while ((n = reader.read(buffer, 0, buffer.length)) != -1) {
					sbff.append(buffer, 0, n);
					Log.e("ed","sbff="+sbff);
					if(socketupdatefw)
					{
						// indexOf > 0 ignores a marker at position 0. If the stream ends without a
						// marker, result stays "".
						if(sbff.indexOf("endUpdatefw") > 0){ // check if the end marker is there
							result = sbff.toString();
							break;}
					}
					else {

						// The marker is a closing quote followed by a brace, so a reply whose last
						// value is not a quoted string never matches; reading then runs until the
						// 10 s timeout throws into the catch.
						if(sbff.indexOf("\"}") > 0){ // check if the end marker is there
							result = sbff.toString();
							break;}
					}

				}

				// Closing the socket also closes the input and output streams obtained from it.
				clientSocket.close();
				dOut.flush();
				dOut.close();

				dIn.close();
				dIn = null;

			} catch (Exception e) {
				// Any failure is logged, result stays "", and the socket (with its streams) is
				// closed.
				e.printStackTrace();
				Log.e("text", "Socket連線=" + e.toString());
				try {
					clientSocket.close();
				} catch (Exception c) {
					Log.e("ed", "c=" + c);
				}
			}
		}
	};

	/**
	 * Masks each byte to 0..255 and maps its high and low nibble to uppercase hex, giving two
	 * chars per byte: 0x0A gives "0A", and -1 gives "FF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * XORs every byte of statuscmd into the first output byte. The output has
	 * cmdhex.length()/2 bytes and the rest stay zero. For example, {0x01, 0x03} with a 4-char
	 * cmdhex gives "0200".
	 */
	public static String getchk(String cmdhex, byte[] statuscmd) {
		byte[] allcmdbyte = new byte[cmdhex.length() / 2];
		String chkcode = "";
		for (int i = 0; i < statuscmd.length; i++) {
			if (i == 0) {
				allcmdbyte[0] = (byte) (allcmdbyte[0] ^ statuscmd[0]);
			} else {
				allcmdbyte[0] = (byte) (allcmdbyte[0] ^ statuscmd[i]);
			}

		}
		chkcode = bytesToHex(allcmdbyte);
		return chkcode;
	}

	/**
	 * Combines each pair of hex digits into one byte: "7B" gives (7 << 4) + 11 = 123. An
	 * odd-length string makes the last charAt(i + 1) throw, and a non-hex digit counts as -1.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Reads the shared dIn repeatedly in 4-char chunks. Each time a "}" appears past position 0,
	 * result takes the whole buffer, which may hold chars after the brace. Only the text through
	 * the first brace is then removed, so any leftover starts the next message, and a broadcast is
	 * sent.
	 */
	private Runnable mutiThread = new Runnable() {

		public void run() {

			Log.e("ed", "aaaaaaaaaaaaaaaaaaaaaaa");
			char[] longtest = new char[4];
			StringBuilder sbff = new StringBuilder();
			try {
				InputStreamReader reader = new InputStreamReader(dIn, "UTF-8");
				int n;
				while ((n = reader.read(longtest, 0, longtest.length)) != -1) {

					sbff.append(longtest, 0, n);
					Log.e("ed", "######sbff=" + sbff);

					if (sbff.indexOf("}") > 0) {
						result = sbff.toString();
						sbff.delete(0, sbff.indexOf("}") + 1);
						Log.e("ed", "######result=" + result);

						SendServiceBroadCast();
					}

				}

			} catch (Exception e) {
				Log.e("ed", "i=" + e);

			}

		}

	};

	/**
	 * Reads the value after keyword + "\":\"", up to the next quote. For {"espversion":"1.2"} with
	 * keyword espversion: index 2, start 2 + 10 + 3 = 15, next quote at 18, result "1.2". The
	 * keyword must occur and be followed by exactly that separator; otherwise the offsets don't
	 * point at its value, and if no closing quote is found substring throws.
	 */
	public String findvalueinString(String keyword, String allcmd) {
		Log.e("ed", "keyword=" + keyword);
		int stringindex = allcmd.indexOf(keyword);
		Log.e("ed", "index=" + stringindex);
		String nextitem = "\":\"";
		int endindex = allcmd.indexOf("\"", stringindex + keyword.length()
				+ nextitem.length());

		Log.e("ed", "endindex=" + endindex);
		String result = allcmd.substring(stringindex + keyword.length()
				+ nextitem.length(), endindex);
		Log.e("ed", "result=" + result);
		return result;
	}

}
