/*
 * Shows one help page chosen by the launching intent. The "name", "find_text" and "history" extras
 * are copied into a HelpFragment in the detail container, together with "ishide" set to true. A
 * toolbar print button passes the request on to that fragment's printHelp and is hidden on
 * releases older than KitKat.
 */
package buba.electric.mobileelectrician;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import buba.electric.mobileelectrician.general.NetworkUtils;
import buba.electric.mobileelectrician.general.HelpFragment;

public class HelpActivity extends MainBaseClass
{
	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		// The launching intent must carry extras, or getExtras() here is null. openHelp in the
		// container screen supplies "name".
		String name = getIntent().getExtras().getString("name");
		Toolbar tb = (Toolbar)findViewById(R.id.help_toolbar);
		setSupportActionBar(tb);
		// Show the Up button in the action bar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(R.string.menu_help));
		}
        ImageButton printButton = (ImageButton)findViewById(R.id.button_print);
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.KITKAT)
        {
            printButton.setVisibility(View.GONE);
        }
        printButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The listener looks up whatever fragment fills the container and prints only if
                // it is a HelpFragment. The SDK check is repeated here, so printHelp is reached
                // only on KitKat or later.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.help_detail_container);
                if(fragment!=null && fragment instanceof HelpFragment)
                {
                	HelpFragment hf = (HelpFragment)fragment;
                    if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT)
                        hf.printHelp(HelpActivity.this.getContextRef());
                }
            }
        });
		if (NetworkUtils.isOnline(this))
		{
		}
		// With a saved state, the system restores the earlier fragment itself; adding one here as
		// well would replace it and lose its state.
		if (savedInstanceState == null)
		{
			HelpFragment fragment = new HelpFragment();
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			bundle.putString("find_text", getIntent().getExtras().getString(
                    "find_text"));
			bundle.putBoolean("history", getIntent().getExtras().getBoolean(
                    "history"));
			bundle.putBoolean("ishide", true);
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.help_detail_container,
                    fragment).commit();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Called before super.onPause, so leaving this screen fades in and out instead of using
		// the default transition.
		overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
