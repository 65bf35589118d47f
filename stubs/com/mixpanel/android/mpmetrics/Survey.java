// Stand-in for Mixpanel's Survey: only the members this app calls, plus a constructor so a test can
// offer one.
package com.mixpanel.android.mpmetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Survey {

    public static class Question {
        private final String prompt;

        public Question(String prompt) {
            this.prompt = prompt;
        }

        public String getPrompt() {
            return prompt;
        }
    }

    private final int id;
    private final List<Question> questions;

    public Survey(int id, List<Question> questions) {
        this.id = id;
        this.questions = Collections.unmodifiableList(new ArrayList<>(questions));
    }

    public int getId() {
        return id;
    }

    public List<Question> getQuestions() {
        return questions;
    }
}
