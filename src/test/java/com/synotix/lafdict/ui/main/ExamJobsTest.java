/*
 * Plays two rounds of the exam tab's picture quiz. Each round waits for the picture, checks that
 * the four choices are distinct and include the hidden answer word, and that none is checked. It
 * then reveals the answer by picking a choice in round 0 and by the show-answer button in round 1,
 * checks the paraphrase and thumbnail appear, and taps next.
 */
package com.synotix.lafdict.ui.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/**
 * Job 17: the picture quiz on the exam tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamJobsTest {
    @Test
    public void pictureQuizChooseShowAnswerAndNext() throws Exception {
        MainActivity main = TestHost.startMain(false);
        main.findViewById(R.id.imgExamTab).performClick();
        View exam = TestHost.fragment(main, ExamFragment.class).getView();
        ImageView imgLarge = exam.findViewById(R.id.imgLarge);
        TextView lblWordText = exam.findViewById(R.id.lblWordText);
        List<RadioButton> choices = Arrays.asList(exam.findViewById(R.id.choice1), exam.findViewById(R.id.choice2),
                exam.findViewById(R.id.choice3), exam.findViewById(R.id.choice4));
        for (int question = 0; question < 2; question++) {
            TestHost.waitFor(() -> imgLarge.getVisibility() == View.VISIBLE);
            assertNotNull(imgLarge.getDrawable());
            assertEquals(View.GONE, lblWordText.getVisibility());
            // distinct() before the size check means four different words, so a duplicate choice
            // fails the test.
            List<String> words = choices.stream().map(c -> c.getText().toString()).distinct().collect(Collectors.toList());
            assertEquals(4, words.size());
            assertTrue(words.contains(lblWordText.getText().toString()));
            // Holds in both rounds, so tapping next must clear the previous round's checked
            // choice.
            assertTrue(choices.stream().noneMatch(RadioButton::isChecked));
            // Round 0 covers answering by choice, round 1 covers revealing without a choice.
            if (question == 0) {
                choices.get(2).performClick();
                assertTrue(choices.get(2).isChecked());
            } else {
                exam.findViewById(R.id.btnShowAnswer).performClick();
            }
            assertEquals(View.VISIBLE, lblWordText.getVisibility());
            assertEquals(View.VISIBLE, exam.findViewById(R.id.lblParaphrase).getVisibility());
            assertEquals(View.VISIBLE, exam.findViewById(R.id.imgThumbnail).getVisibility());
            exam.findViewById(R.id.btnNext).performClick();
        }
    }
}
