package emas.sign;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Drives the dialogs as a user does: waits for a window, types, selects and clicks.
 */
public class Dialogs {

    /** The showing window of that type (and title, where one is given). */
    public static <T extends Window> T window(Class<T> type, String title) throws Exception {
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()
                        && (title == null || title.equals(((Dialog) window).getTitle()))) {
                    return type.cast(window);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + type.getSimpleName() + " " + title);
    }

    public static <T> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton found = button((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks later on the event thread, as a click may open a modal dialog. */
    public static void click(Container container, String text) {
        AbstractButton button = button(container, text);
        SwingUtilities.invokeLater(() -> button.doClick());
    }

    /** Types into the password dialog and presses OK, or Cancel for a null password. */
    public static void password(String password) throws Exception {
        PasswordDialog dialog = window(PasswordDialog.class, null);
        SwingUtilities.invokeAndWait(() -> find(dialog, JPasswordField.class).setText(password));
        click(dialog, password == null ? "Cancel" : "OK");
        while (dialog.isShowing()) {
            Thread.sleep(50);
        }
    }

    /** The signing dialog's rows, as text. */
    public static String rows(Websigner websigner) throws Exception {
        StringBuilder rows = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> {
            JTable table = find(websigner, JTable.class);
            for (int row = 0; row < table.getRowCount(); row++) {
                rows.append(table.getValueAt(row, 0)).append('|');
            }
        });
        return rows.toString();
    }

    /** Selects the first row that shows the text, and signs. */
    public static void sign(Websigner websigner, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JTable table = find(websigner, JTable.class);
            for (int row = 0; row < table.getRowCount(); row++) {
                for (int column = 0; column < table.getColumnCount(); column++) {
                    if (text.equals(table.getValueAt(row, column))) {
                        table.setRowSelectionInterval(row, row);
                        click(websigner, "Sign");
                        return;
                    }
                }
            }
            throw new AssertionError("no row " + text);
        });
    }

    /** Gives the token's PIN, then signs with the certificate of that serial number. */
    public static void signWithToken(String serial) throws Exception {
        password(TestKeys.PIN);
        sign(window(Websigner.class, null), serial);
    }

    public static void chooseFile(File file) throws Exception {
        JFileChooser chooser = find(window(Dialog.class, "Open"), JFileChooser.class);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }
}
