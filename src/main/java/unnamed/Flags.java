/*
 * Shows a name-entry form for the lead character and hands the chosen name to the midlet. Both
 * commands store a name, set nameCount from requiredCount, switch the display to the main canvas,
 * send event 1101, clear the form and show the canvas. Confirm keeps the typed text; the back
 * command uses a fixed default name.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/*
 * namePanel
 */
public final class Flags extends Form implements CommandListener
{
    /**
     * Set true by the constructor.
     */
    public static boolean isActive = false;
    private TextField nameField = null;
    private Command confirmCommand;
    private Command defaultCommand;
    
    public Flags(String title, String requiredName, int length) 
    {
        super("");
        isActive = true;
        setTitle(title);
        confirmCommand = new Command("确定名称", Command.OK, 1);
        defaultCommand = new Command("使用默认名称", Command.BACK, 1);
        // The field accepts at most 4 characters.
        nameField = new TextField("主角:", requiredName, 4, TextField.ANY);
        nameField.setString(requiredName);
        append(nameField);
        addCommand(confirmCommand);
        addCommand(defaultCommand);
        setCommandListener(this);
    }

    public final void show()
    {
        Display.getDisplay(BeginMidlet.getInstance()).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable form) 
    {
        System.out.println(nameField.getString());
        // Commands are matched by label, so these strings must stay identical to the ones in the
        // constructor.
        if (command.getLabel().equals("确定名称"))
        {
            // An empty entry is ignored and the form stays on screen.
            if (nameField.getString() == null || nameField.getString().equals("")) return;
            BeginMidlet.leaderName = new String(nameField.getString());
            BeginMidlet.curCount = BeginMidlet.maxCount;
            Display.getDisplay(BeginMidlet.getInstance()).setCurrent(BeginMidlet.mainCanvas);
            BeginMidlet.getInstance().handleEvent(1101, 0, 0);
            deleteAll();
            BeginMidlet.mainCanvas.show();
        }
        else if (command.getLabel().equals("使用默认名称"))
        {
            BeginMidlet.leaderName = "汤姆";
            BeginMidlet.curCount = BeginMidlet.maxCount;
            Display.getDisplay(BeginMidlet.getInstance()).setCurrent(BeginMidlet.mainCanvas);
            BeginMidlet.getInstance().handleEvent(1101, 0, 0);
            deleteAll();
            BeginMidlet.mainCanvas.show();
            return;
        }
    }
}
