package emas;

import static org.junit.Assert.assertEquals;

import emas.sign.Dialogs;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FormDialogueTest {

    static String answer(String button) throws Exception {
        Thread shown = new Thread(() -> new FormDialogue("value to pick"));
        shown.start();
        FormDialogue dialog = Dialogs.window(FormDialogue.class, null);
        SwingUtilities.invokeAndWait(() -> Dialogs.find(dialog, JTextField.class).setText("typed value"));
        Dialogs.click(dialog, button);
        shown.join(10000);
        return dialog.getValue();
    }

    @Test
    public void signMeGivesTheTypedValueAndCancelNone() throws Exception {
        assertEquals("typed value", answer("Sign ME"));
        assertEquals("", answer("Cancel"));
    }
}
