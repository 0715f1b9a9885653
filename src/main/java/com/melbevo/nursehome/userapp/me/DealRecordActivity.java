/*
 * An activity with no layout or behaviour of its own beyond what BaseActivity's onCreate provides.
 */
package com.melbevo.nursehome.userapp.me;

import android.os.Bundle;

import com.melbevo.nursehome.userapp.base.BaseActivity;

public class DealRecordActivity extends  BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
