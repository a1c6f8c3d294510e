package buba.electric.mobileelectrician.list;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;

/**
 * Calculator list of one category on layouts without the list pane. StartAppScreen sends the
 * category under "index" and its title under "title".
 */
public class CategoryActivity extends MainBaseClass {

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_activity);
        toolbar = (Toolbar) findViewById(R.id.category_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }
        // After recreation the fragment manager restores the list itself.
        if (savedInstanceState == null) {
            CategoryList list = CategoryList.newInstance(getIntent().getIntExtra("index", 0));
            getSupportFragmentManager().beginTransaction().replace(R.id.category_container, list).commit();
        }
    }
}
