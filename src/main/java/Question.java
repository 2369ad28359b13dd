/** This class describes a question and answer pair as used by the game.
  * @see Brainstorm */
class Question {
    /** The question */
    String prompt;
    /** The text to be initially put in the text field */
    String initialText;
    /** The correct answer */
    String answer;
    /** The given answer */
    String userAnswer;
    /** Points the question is worth.
        Defaults to 1, for single point questions */
    int points = 1;
    
    /** Returns true if the question's answer field matches
        the given answer (case insensitive) */
    public boolean isCorrect() {
            // A null userAnswer means no answer was given and counts as wrong. The comparison is
            // exact apart from case, with no trimming.
            if (this.userAnswer == null)
                    return false;
            else return this.answer.toLowerCase()
                            .equals(this.userAnswer.toLowerCase());
    }
}
