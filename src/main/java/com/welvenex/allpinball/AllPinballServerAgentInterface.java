/*
 * Defines the contract for an online-service agent that the activity drives. The activity forwards
 * its lifecycle, touch, back-press and activity-result calls, and requests every action through
 * performOperation with an Operation tagged by a kOP_ code.
 */
package com.welvenex.allpinball;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.ArrayList;

public interface AllPinballServerAgentInterface {

    /**
     * Operation codes read by performOperation from Operation.mOperation.
     */
    int kOP_Custom               = 0;

    int kOP_Authorize            = 1;
    int kOP_GetUserInfo          = 2;
    int kOP_SetUserInfo          = 3;

    int kOP_GetScores            = 4;
    int kOP_SubmitScore          = 5;

    int kOP_GetAchievements      = 6;
    int kOP_ReportAchievement    = 7;

    int kOP_GetMarketItems       = 8;
    int kOP_BuyMarketItem        = 9;
    int kOP_ShowBanner           = 10;
    int kOP_ShowPortal           = 11;
    int kOP_LogAction            = 12;

    /**
     * Each constructor chains to the four-argument one, so strings default to "", numbers to 0,
     * and mSkuList stays null unless the list constructor sets it.
     */
    class Operation {
        public int mOperation;
        public String mBoardName;
        public long mScore;
        public double mTimestamp;
        public String mUserLogin;
        public String mUserEmail;
        public ArrayList<String> mSkuList;

        public Operation(int op, String boardName, long score, double timestamp)
        {
            mOperation = op;
            mBoardName = boardName;
            // Login and email always start empty and can be set through the public fields after
            // construction.
            mUserLogin = "";
            mUserEmail = "";
            mScore = score;
            mTimestamp = timestamp;
        }
        public Operation(int op, String boardName, long score)
        {
            this(op, boardName, score, 0);
        }
        public Operation(int op, String boardName)
        {
            this(op, boardName, 0, 0);
        }
        public Operation(int op)
        {
            this(op, "", 0, 0);
        }
        public Operation(int op, ArrayList<String> skuList)
        {
            this(op, "", 0, 0);
            // The list is stored as passed in, so later changes by the caller show through.
            mSkuList = skuList;
        }
    }

    boolean performOperation(Operation op);
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void onStart(AllPinballActivity activity);
    void onPause(AllPinballActivity activity);
    void onResume(AllPinballActivity activity);
    void onStop(AllPinballActivity activity);
    void onDestroy(AllPinballActivity activity);
    void onCreate(AllPinballActivity activity, Bundle savedInstanceState);

    boolean onTouchEvent(AllPinballActivity activity, MotionEvent event);
    boolean onBackPressed(AllPinballActivity activity);
}
