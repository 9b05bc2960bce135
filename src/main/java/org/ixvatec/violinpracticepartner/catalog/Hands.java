package org.ixvatec.violinpracticepartner.catalog;

/**
 * A hand set: its name and the drawable resource ids of its own image and of the left and right
 * hand buttons, each with an alternate image. The no-arg constructor leaves name null and every
 * id 0.
 */
public class Hands {
    private String name;
    private int handsImage;
    private int leftHandImage;
    private int leftHandAltImage;
    private int rightHandImage;
    private int rightHandAltImage;

    public Hands() {
    }

    public int getLeftHandAltImage(){
        return this.leftHandAltImage;
    }

    public int getLeftHandImage(){
        return this.leftHandImage;
    }

    public String getName(){
        return this.name;
    }

    public int getRightHandAltImage(){
        return this.rightHandAltImage;
    }

    public int getRightHandImage(){
        return this.rightHandImage;
    }

    public int getHandsImage(){
        return this.handsImage;
    }

    /**
     * No id is checked.
     */
    public Hands(String name, int handsImage, int leftHandImage, int leftHandAltImage, int rightHandImage, int rightHandAltImage){
        this.name = name;
        this.handsImage = handsImage;
        this.leftHandImage =leftHandImage;
        this.leftHandAltImage = leftHandAltImage;
        this.rightHandImage = rightHandImage;
        this.rightHandAltImage = rightHandAltImage;

    }
}
