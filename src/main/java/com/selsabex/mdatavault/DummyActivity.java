/*
 * Shows the login layout, at once starts LoginActivity and finishes itself, so pressing Back from
 * the login screen does not come back here.
 */
package com.selsabex.mdatavault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_login_existing);

        Intent intent = new Intent(this,LoginActivity.class);
        
        startActivity(intent);
        finish();
        
    }
    
}
