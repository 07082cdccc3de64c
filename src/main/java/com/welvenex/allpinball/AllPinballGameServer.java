/*
 * Queues requests from game code and hands them to registered agents, then sends agents' replies
 * back to native code as JSON. Each static entry point wraps its arguments in an Operation,
 * appends it to the shared mRequests queue under that queue's lock, and posts
 * kMessageGameServerOperation to AllPinballApplication's handler. performOperations drains the
 * queue and offers each operation to the agents in registration order until one accepts it.
 * Activity lifecycle, back, touch and activity-result events are forwarded to the same agents.
 * Every static method uses mGameServer, so the constructor must run before any of them is called.
 */
package com.welvenex.allpinball;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllPinballGameServer {

	/**
	 * Set by the constructor, and read by every static request method; calling one before an
	 * instance exists throws NullPointerException.
	 */
	public static AllPinballGameServer mGameServer;

	// This list allows you to create independent agents which will perform
	// specific operations.
	// This list is used to redirect commands queue to registered AgentInterface
	// objects
	private LinkedList<AllPinballServerAgentInterface> mAgents;
	// Queue of pending game requests, processed in performOperations()
	private Queue<AllPinballServerAgentInterface.Operation> mRequests;
	
	/**
	 * Static, so it is shared by all instances. onCreate runs the agents only while it is false
	 * and onDestroy only while it is true, so repeated calls to either do nothing.
	 */
	private static boolean _created = false;
	
	/**
	 * Starts true and nothing in this class changes it; isAgeCriteriaMet just returns it.
	 */
	public static boolean mAgeCriteriaMet = true;

	/**
	 * The posted message carries no payload; the operation itself travels in mRequests. Several
	 * posts made before the handler runs all lead to the same queue, which one drain empties
	 * completely.
	 */
	public static void action(String achievementId) {
		
		// Adding the operation code to the queue
		synchronized (mGameServer.mRequests) {
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(
					AllPinballServerAgentInterface.kOP_Custom, achievementId));
		}
		
		Message msg = Message.obtain(AllPinballApplication.sApp.mHandler,
				AllPinballApplication.kMessageGameServerOperation);
		
		AllPinballApplication.sApp.mHandler.sendMessage(msg);
	}

	public static void authorize(boolean isSilent) {
		// Adding the operation code to the queue
		synchronized (mGameServer.mRequests) {
			AllPinballServerAgentInterface.Operation op = new AllPinballServerAgentInterface.Operation(
					AllPinballServerAgentInterface.kOP_Authorize);
			// The silent flag is carried in mScore as 1 for silent and 0 otherwise.
			op.mScore = isSilent ? 1 : 0;
			mGameServer.mRequests.add(op);
		}

		Message msg = Message.obtain(AllPinballApplication.sApp.mHandler,
				AllPinballApplication.kMessageGameServerOperation);

		AllPinballApplication.sApp.mHandler.sendMessage(msg);
	}

	public static void getUserInfo() {
		// Adding the operation code to the queue
		synchronized (mGameServer.mRequests) {
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(
					AllPinballServerAgentInterface.kOP_GetUserInfo));
		}
		
		Message msg = Message.obtain(AllPinballApplication.sApp.mHandler,
				AllPinballApplication.kMessageGameServerOperation);
		
		AllPinballApplication.sApp.mHandler.sendMessage(msg);
	}

	public static void setUserInfo(String user, String email) {
		// Adding the operation code to the queue
		synchronized (mGameServer.mRequests) {
			AllPinballServerAgentInterface.Operation op = new AllPinballServerAgentInterface.Operation(
                AllPinballServerAgentInterface.kOP_SetUserInfo);
			op.mUserLogin = user;
			op.mUserEmail = email;

			mGameServer.mRequests.add(op);
		}

		Message msg = Message.obtain(AllPinballApplication.sApp.mHandler,
				AllPinballApplication.kMessageGameServerOperation);

		AllPinballApplication.sApp.mHandler.sendMessage(msg);
	}

	public static void submitScore(String id, long score, double tableTimeSec) {
		// Adding the operation code to the queue
		synchronized (mGameServer.mRequests) {
			// Score and table time are stored on the operation unchanged; id selects the board the
			// agent submits to.
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_SubmitScore, id, score, tableTimeSec));
		}
		Message msg = Message.obtain(AllPinballApplication.sApp.mHandler,
				AllPinballApplication.kMessageGameServerOperation);
		AllPinballApplication.sApp.mHandler.sendMessage(msg);
	}

	public static void getScores(String id) {
		// Adding the operation code to the queue
		synchronized (mGameServer.mRequests) {
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_GetScores, id));
		}
		Message msg = Message.obtain(AllPinballApplication.sApp.mHandler,
				AllPinballApplication.kMessageGameServerOperation);
		AllPinballApplication.sApp.mHandler.sendMessage(msg);
	}

	public static void getMarketItems(String[] descriptionIds) {
		synchronized (mGameServer.mRequests) {
			// Built inside the lock, so a null descriptionIds array throws there and nothing is
			// queued or posted.
			ArrayList<String> skus = new ArrayList<String>();
			for (int i=0; i<descriptionIds.length; i++) {
				// Each id gets the package name and a dot in front, so an id x becomes packageName
				// + ".x".
				skus.add(AllPinballApplication.sApp.getPackageName()+"."+descriptionIds[i]);
			}
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(
					AllPinballServerAgentInterface.kOP_GetMarketItems, skus));
		}
		
		Message msg = Message.obtain(AllPinballApplication.sApp.mHandler,
				AllPinballApplication.kMessageGameServerOperation);
		
		AllPinballApplication.sApp.mHandler.sendMessage(msg);
	}

	public static void buyMarketItem(String descriptionId, boolean restore) {
		// Adding the operation code to the queue
		synchronized (mGameServer.mRequests) {
			// The same package prefix is applied as in getMarketItems; restore is encoded as 1L or
			// 0L in the long argument.
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(
					AllPinballServerAgentInterface.kOP_BuyMarketItem, AllPinballApplication.sApp.getPackageName()+"."+descriptionId, restore ? 1L : 0L));
		}

		Message msg = Message.obtain(AllPinballApplication.sApp.mHandler,
				AllPinballApplication.kMessageGameServerOperation);

		AllPinballApplication.sApp.mHandler.sendMessage(msg);
	}
	
	public static void showBanner(boolean show) {
		synchronized (mGameServer.mRequests) {
			// There is no id, so an empty string fills that slot and the show flag is passed as 1L
			// or 0L.
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(
					AllPinballServerAgentInterface.kOP_ShowBanner, "", show ? 1L : 0L));
		}

		Message msg = Message.obtain(AllPinballApplication.sApp.mHandler,
				AllPinballApplication.kMessageGameServerOperation);

		AllPinballApplication.sApp.mHandler.sendMessage(msg);
	}

	public static void showPortal() {
		synchronized (mGameServer.mRequests) {
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(
					AllPinballServerAgentInterface.kOP_ShowPortal, ""));
		}

		Message msg = Message.obtain(AllPinballApplication.sApp.mHandler,
				AllPinballApplication.kMessageGameServerOperation);

		AllPinballApplication.sApp.mHandler.sendMessage(msg);
	}

	public static void logAction(String action) {
		// Adding the operation code to the queue
		synchronized (mGameServer.mRequests) {
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_LogAction, action));
		}
		Message msg = Message.obtain(AllPinballApplication.sApp.mHandler, AllPinballApplication.kMessageGameServerOperation);
		AllPinballApplication.sApp.mHandler.sendMessage(msg);
	}

	public static boolean isAgeCriteriaMet() { return mAgeCriteriaMet; }

	/**
	 * Matches the exact, case-sensitive table name to an id from 1000 to 1014, for example "Snow"
	 * gives 1011. Any other name gives 0, and a null name throws NullPointerException.
	 */
	public Integer tableId(String name) {
		if (name.equals("WildWest")) return 1000;
		if (name.equals("TheDeep")) return 1001;
		if (name.equals("JungleStyle")) return 1002;
		if (name.equals("Slayer")) return 1003;
		if (name.equals("AcDc")) return 1004;
		if (name.equals("Platoon")) return 1005;
		if (name.equals("NavySeals")) return 1006;
		if (name.equals("MissingInAction")) return 1007;
		if (name.equals("RedPlanet")) return 1008;
		if (name.equals("Arcade")) return 1009;
		if (name.equals("DaVinci")) return 1010;
		if (name.equals("Snow")) return 1011;
		if (name.equals("Rock")) return 1012;
		if (name.equals("AliceInChains")) return 1013;
		if (name.equals("BulletValentine")) return 1014;
        return 0;
	}
	
	/**
	 * context is not used. A newer instance replaces mGameServer, so all later static requests go
	 * to its queue and agents.
	 */
	public AllPinballGameServer(Context context) {
		mGameServer = this;
		mRequests = new LinkedList<AllPinballServerAgentInterface.Operation>();
		mAgents = new LinkedList<AllPinballServerAgentInterface>();
	}

	public void terminate() {
	}

	/**
	 * Registration order is priority order: performOperations and the consuming event handlers
	 * stop at the first agent that accepts.
	 */
	public void registerAgent(AllPinballServerAgentInterface agent) {
		mAgents.add(agent);
	}

	// Implemented in native code
	public native void jniGameServerRespond(String respond);
	
	/**
	 * Builds {"operation":n,"result":b,"params":[...]}, where each params entry must itself be
	 * JSON object text. A malformed entry throws JSONException, which is logged, and no reply is
	 * sent. If params is null the "params" key is left out.
	 */
	public void gameServerRespond(int operation, boolean result, String[] params) {
		try {
			JSONObject json = new JSONObject();

			json.put("operation", operation);
			json.put("result", result);
			if (params != null) {
				JSONArray array = new JSONArray();
				for (int i=0; i<params.length; i++)
					array.put(i, new JSONObject(params[i]));
				json.put("params", array);
			}

			gameServerRespond(json.toString());
		} catch (JSONException e) {
			AllPinballApplication.logE("gameServerRespond() failed");
			e.printStackTrace();
		}
	}

	// You should call this class to respond the game
	public void gameServerRespond(int operation, boolean result) {
		try {
			JSONObject json = new JSONObject();

			json.put("operation", operation);
			json.put("result", result);
			
			gameServerRespond(json.toString());
		} catch (JSONException e) {
			AllPinballApplication.logE("gameServerRespond() failed");
			e.printStackTrace();
		}
	}

	/**
	 * Logs the reply, then passes it to native code. Any Exception from that call is turned into a
	 * kMessageCriticalAlert message that carries the exception's text. Errors, which are not
	 * Exceptions, are not caught here.
	 */
	public void gameServerRespond(String respond) {
		try {
			String r = new String(respond);

			AllPinballApplication.logD("-_-: " + r);
			jniGameServerRespond(r);
		} catch (Exception e) {
			AllPinballApplication.sApp.mHandler.sendMessage(Message.obtain(
					AllPinballApplication.sApp.mHandler,
					AllPinballApplication.kMessageCriticalAlert,
					e.getMessage()));
		}
	}

	// Only logs the progress message
	public void showProgress(String msg) {
		// A null message is ignored without logging.
		if (msg != null) {
			AllPinballApplication.logD("Progress: " + msg);
		}
	}

	public void performOperations() {
		AllPinballApplication.logD("AllPinballGameServer: + performOperations()");

		// The lock is held for the whole drain, so other threads that enqueue requests wait until
		// every pending operation, including the agent calls, has finished.
		synchronized (mRequests) {

			while(!mRequests.isEmpty()){

				AllPinballServerAgentInterface.Operation operation = mRequests.poll();
				
				// Iterating all agents and redirecting operation commands
				int i = 0;
				while (i < mAgents.size()) {
					AllPinballServerAgentInterface agent = mAgents.get(i);
					boolean baccepted = false;
					try {
						// If an agent throws, a failure reply is sent for that operation. The loop
						// then goes on to the next agent, which may still accept it, so a failure
						// reply can be followed by real handling.
						baccepted = agent.performOperation(operation);
					}catch (Exception e) {
						e.printStackTrace();
						gameServerRespond(operation.mOperation, false);
					}
	
					if (baccepted)	break;
	
					++i;
				}
				// i reaches the size only if no agent accepted. With no agents registered, every
				// operation is logged here and dropped.
				if (i >= mAgents.size()) {
					AllPinballApplication.logD("Unknown or unprocessed Operation " + operation.mOperation);
				}
			}
		}
		AllPinballApplication.logD("AllPinballGameServer: - performOperations()");
	}

	///////////////////////////////////////////////////////////////////////////////
	// Agent event handlers. All events will be redirected to agents
	// 
	///////////////////////////////////////////////////////////////////////////////

	public void onCreate(AllPinballActivity context, Bundle savedInstanceState) {

		// Prevents agents from being created twice when the activity is recreated before onDestroy
		// has run.
		if (_created) return;
		AllPinballApplication.logD("AllPinballGameServer: Creating agents..");
		// performing all agents
		for (int i = 0; i < mAgents.size(); ++i) {
			AllPinballServerAgentInterface agent = mAgents.get(i);
			agent.onCreate(context, savedInstanceState);
		}

		_created = true;
		AllPinballApplication.logD("AllPinballGameServer: created.");
	}

	public void onDestroy(AllPinballActivity context) {
		
		// With no earlier onCreate, agents are not destroyed.
		if (!_created) return;
		AllPinballApplication.logD("AllPinballGameServer: Destroying agents..");
		// performing all agents
		for (int i = 0; i < mAgents.size(); ++i) {
			AllPinballServerAgentInterface agent = mAgents.get(i);
			agent.onDestroy(context);
		}

		_created = false;
		AllPinballApplication.logD("AllPinballGameServer: destroyed.");

	}

	/**
	 * Unlike onCreate and onDestroy, this method and the ones after it have no _created guard, so
	 * they reach the agents on every call.
	 */
	public void onStart(AllPinballActivity context) {
		// performing all agents
		for (int i = 0; i < mAgents.size(); ++i) {
			AllPinballServerAgentInterface agent = mAgents.get(i);
			agent.onStart(context);
		}

	}

	public void onStop(AllPinballActivity context) {
		// performing all agents
		for (int i = 0; i < mAgents.size(); ++i) {
			AllPinballServerAgentInterface agent = mAgents.get(i);
			agent.onStop(context);
		}
	}

	public void onPause(AllPinballActivity context) {
		// performing all agents
		for (int i = 0; i < mAgents.size(); ++i) {
			AllPinballServerAgentInterface agent = mAgents.get(i);
			agent.onPause(context);
		}
	}

	public void onResume(AllPinballActivity context) {
		// performing all agents
		for (int i = 0; i < mAgents.size(); ++i) {
			AllPinballServerAgentInterface agent = mAgents.get(i);
			agent.onResume(context);
		}

	}

	/**
	 * The first agent that returns true consumes the back press and later agents are not asked.
	 * false lets the caller carry out the default back behaviour.
	 */
	public boolean onBackPressed(AllPinballActivity context) {
		// performing all agents
		for (int i = 0; i < mAgents.size(); ++i) {
			AllPinballServerAgentInterface agent = mAgents.get(i);
			if (agent.onBackPressed(context))
				return true;
		}
		
		return false;
	}

	/**
	 * The first agent that returns true consumes the event and later agents do not see it.
	 */
	public boolean onTouchEvent(AllPinballActivity context, MotionEvent event) {
		// performing all agents
		for (int i = 0; i < mAgents.size(); ++i) {
			AllPinballServerAgentInterface agent = mAgents.get(i);
			if (agent.onTouchEvent(context, event))
				return true;
		}
		
		return false;
	}
	
	/**
	 * The first agent that claims requestCode handles the result; true tells the caller that it
	 * was handled.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		for (int i = 0; i < mAgents.size(); ++i) {
			AllPinballServerAgentInterface agent = mAgents.get(i);
			if (agent.handleActivityResult(requestCode, resultCode, data))
				return true;
		}
		
		return false;
	}
	
}
