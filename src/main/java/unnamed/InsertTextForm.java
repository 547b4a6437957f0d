/*
 * A form for editing the label of its owner Tag: a small centred title from the string table above
 * a text field of at most 20 characters, filled with the owner's label. It carries the shared
 * cancel and save commands.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InsertTextForm extends Form
{
    public TextField textField;
    public final Tag owner;

    public InsertTextForm(final Tag owner) {
        super(null);
        this.owner = owner;
        final StringItem stringItem = new StringItem(null, AppStorage.getString("insert_title_text"));
        stringItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        this.append(stringItem);
        this.textField = new TextField(null, null, 20, TextField.ANY);
        // setString rejects text longer than the field's 20-character maximum, so longer labels
        // are cut to their first 20 characters.
        if (owner.label.length() < 20) {
            this.textField.setString(owner.label);
        }
        else {
            this.textField.setString(owner.label.substring(0, 20));
        }
        this.append(this.textField);
        addCommand(BookmarkBrowser.cancelCommand);
        addCommand(Tag.saveCommand);
    }
}
