/*
 * Shows one entry of the slides string array per page, with page as its only state. showSlide
 * fills the text and relabels the button, so it runs after each change of page. A press on the
 * last page finishes the activity, first starting MainActivity only when the intent carries
 * isInitial as true.
 */
package lornerio.shadow.lornerio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The slideshow shown on the first start. Its button turns the slides, and on the last slide an
 * initial start (extra isInitial) leads on to the main screen.
 */
public class ScreenSlideActivity extends AppCompatActivity {
    private String[] slides;
    private int page = 0;
    private TextView slideText;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_layout);
        slides = getResources().getStringArray(R.array.slides);
        slideText = findViewById(R.id.slide_text);
        nextButton = findViewById(R.id.slide_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three slides, presses on pages 0 and 1 advance and the press on page 2 ends
                // the slideshow.
                if (page < slides.length - 1) {
                    page++;
                    showSlide();
                } else {
                    if (getIntent().getBooleanExtra("isInitial", false)) {
                        startActivity(new Intent(ScreenSlideActivity.this, MainActivity.class));
                    }
                    finish();
                }
            }
        });
        showSlide();
    }

    private void showSlide() {
        slideText.setText(slides[page]);
        // The button reads start only on the last page.
        nextButton.setText(page < slides.length - 1 ? R.string.next : R.string.start);
    }
}
