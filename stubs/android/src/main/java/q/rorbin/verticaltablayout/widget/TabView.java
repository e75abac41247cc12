// Stand-in for q.rorbin:VerticalTabLayout's TabView, written for lafdict.
package q.rorbin.verticaltablayout.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/** One tab: its title, with its icon beside it on the side the icon's gravity names. */
public class TabView extends TextView implements ITabView {
    private final TabIcon icon;
    private final TabTitle title;

    public TabView(Context context, TabIcon icon, TabTitle title) {
        super(context);
        this.icon = icon;
        this.title = title;
        setGravity(Gravity.CENTER);
        if (title != null) {
            setText(title.content);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, title.textSize);
        }
        setChecked(false);
    }

    /** Shows the selected or normal colour and icon. */
    public void setChecked(boolean checked) {
        setSelected(checked);
        if (title != null)
            setTextColor(checked ? title.colorSelected : title.colorNormal);
        int res = icon == null ? 0 : checked ? icon.selectedIcon : icon.normalIcon;
        if (res == 0)
            return;
        Drawable d = getContext().getDrawable(res);
        d.setBounds(0, 0, icon.width, icon.height);
        Drawable[] sides = new Drawable[4];
        switch (icon.gravity) {
            case Gravity.TOP: sides[1] = d; break;
            case Gravity.RIGHT: case Gravity.END: sides[2] = d; break;
            case Gravity.BOTTOM: sides[3] = d; break;
            default: sides[0] = d;
        }
        setCompoundDrawables(sides[0], sides[1], sides[2], sides[3]);
    }
}
