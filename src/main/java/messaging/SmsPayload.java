package messaging;

import java.util.ArrayList;

/**
 * The messages handed to the SMS helper app (libsms service extras "cn", "tn", "ts"):
 * per message a caption (the contact's name), a phone number and the text, at the same index.
 * The getters keep the names their callers use: getContacts() gives the captions ("cn"),
 * getNames() the phone numbers ("tn"), getTexts() the texts ("ts", filled in by the caller).
 */
public class SmsPayload {
    private final ArrayList<String> captions;
    private final ArrayList<String> numbers;
    private final ArrayList<String> texts;

    public SmsPayload(ArrayList<String> captions, ArrayList<String> numbers, ArrayList<String> texts) {
        this.captions = captions;
        this.numbers = numbers;
        this.texts = texts;
    }

    // contact names, one per message
    public ArrayList<String> getContacts() {
        return captions;
    }

    // phone numbers, one per message
    public ArrayList<String> getNames() {
        return numbers;
    }

    // message texts, one per message
    public ArrayList<String> getTexts() {
        return texts;
    }
}
