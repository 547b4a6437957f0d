package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InsertTextForm extends Form
{
    public TextField textField;
    public final Tag owner;

    public InsertTextForm(final Tag owner) {
        super((String)null);
        this.owner = owner;
        final StringItem stringItem = new StringItem((String)null, AppStorage.getString("insert_title_text"));
        stringItem.setFont(Font.getFont(64, 0, 8));
        stringItem.setLayout(515);
        this.append(stringItem);
        this.textField = new TextField((String)null, (String)null, 20, 0);
        TextField textField;
        String string;
        if (owner.label.length() < 20) {
            textField = this.textField;
            string = owner.label;
        }
        else {
            textField = this.textField;
            string = owner.label.substring(0, 20);
        }
        textField.setString(string);
        this.append(this.textField);
        ((Displayable)this).addCommand(BookmarkBrowser.cancelCommand);
        ((Displayable)this).addCommand(Tag.saveCommand);
    }
}
