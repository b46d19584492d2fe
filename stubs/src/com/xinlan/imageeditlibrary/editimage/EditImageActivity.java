// Stand-in for the image editor library (com.xinlan.imageeditlibrary), which no registry serves:
// the "add text" step only. Shows the source picture and a text field; OK draws the text onto the
// picture (black, centred), saves it as PNG at the output path and returns RESULT_OK; Cancel or
// back returns RESULT_CANCELED.
package com.xinlan.imageeditlibrary.editimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

public class EditImageActivity extends Activity {
    public static final String FILE_PATH = "file_path";
    public static final String EXTRA_OUTPUT = "extra_output";

    public EditText textInput;
    public Button buttonOk;
    public Button buttonCancel;
    private Bitmap source;

    public static void start(Activity context, String editImagePath, String outputPath, int requestCode) {
        Intent intent = new Intent(context, EditImageActivity.class);
        intent.putExtra(FILE_PATH, editImagePath);
        intent.putExtra(EXTRA_OUTPUT, outputPath);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = BitmapFactory.decodeFile(getIntent().getStringExtra(FILE_PATH));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(source);
        textInput = new EditText(this);
        textInput.setHint("Text");
        buttonOk = new Button(this);
        buttonOk.setText("OK");
        buttonOk.setOnClickListener(v -> save());
        buttonCancel = new Button(this);
        buttonCancel.setText("Cancel");
        buttonCancel.setOnClickListener(v -> finish());
        layout.addView(textInput);
        layout.addView(buttonOk);
        layout.addView(buttonCancel);
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private void save() {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        String text = textInput.getText().toString();
        if (!text.isEmpty()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.max(12, result.getHeight() / 10f));
            new Canvas(result).drawText(text, result.getWidth() / 2f, (result.getHeight() + paint.getTextSize()) / 2, paint);
        }
        try (FileOutputStream out = new FileOutputStream(getIntent().getStringExtra(EXTRA_OUTPUT))) {
            result.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            finish();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }
}
