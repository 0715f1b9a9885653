/*
 * An activity that only runs BaseActivity's onCreate and adds no layout or behaviour of its own.
 */
package com.melbevo.nursehome.userapp.entity;

import android.os.Bundle;

import com.melbevo.nursehome.userapp.base.BaseActivity;

public class ServiceAddressSelectActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

}
