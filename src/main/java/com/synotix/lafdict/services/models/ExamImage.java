/*
 * Plain holder that pairs an Image with the words chosen for it; chosenWords starts as an empty
 * list rather than null, while image stays null until set.
 */
package com.synotix.lafdict.services.models;

import java.util.ArrayList;
import java.util.List;

public class ExamImage {

    private List<String> chosenWords = new ArrayList<>(0);

    private Image image;

    public List<String> getChosenWords() {
        return chosenWords;
    }

    public void setChosenWords(List<String> chosenWords) {
        this.chosenWords = chosenWords;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
