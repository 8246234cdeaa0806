/*
 * Lets the user edit the name passed in the "name" extra and hands it back to the starting
 * activity. The screen is built in code as a vertical layout with the text field above a Save
 * button.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 修改设备昵称：编辑 "name"，保存后以结果码 1 带回 "modifyname"
 */
public class ModifynameActivity extends Activity {
    private EditText mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mName = new EditText(this);
        mName.setText(getIntent().getStringExtra("name"));
        Button save = new Button(this);
        save.setText("保存");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving with Back never calls setResult, so the caller gets the default
                // RESULT_CANCELED with no data; result code 1 means the name was saved.
                setResult(1, new Intent().putExtra("modifyname", mName.getText().toString()));
                finish();
            }
        });
        layout.addView(mName);
        layout.addView(save);
        setContentView(layout);
    }
}
