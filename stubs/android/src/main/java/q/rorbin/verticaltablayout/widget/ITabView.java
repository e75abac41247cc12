// Stand-in for q.rorbin:VerticalTabLayout's ITabView, written for lafdict.
package q.rorbin.verticaltablayout.widget;

public interface ITabView {

    class TabIcon {
        final int selectedIcon, normalIcon, gravity, width, height;

        private TabIcon(Builder b) {
            selectedIcon = b.selectedIcon;
            normalIcon = b.normalIcon;
            gravity = b.gravity;
            width = b.width;
            height = b.height;
        }

        public static class Builder {
            private int selectedIcon, normalIcon, gravity, width, height;

            public Builder setIcon(int selectedIconResId, int normalIconResId) {
                selectedIcon = selectedIconResId;
                normalIcon = normalIconResId;
                return this;
            }

            public Builder setIconSize(int width, int height) {
                this.width = width;
                this.height = height;
                return this;
            }

            public Builder setIconGravity(int gravity) {
                this.gravity = gravity;
                return this;
            }

            public TabIcon build() {
                return new TabIcon(this);
            }
        }
    }

    class TabTitle {
        final int colorSelected, colorNormal, textSize;
        final String content;

        private TabTitle(Builder b) {
            colorSelected = b.colorSelected;
            colorNormal = b.colorNormal;
            textSize = b.textSize;
            content = b.content;
        }

        public static class Builder {
            private int colorSelected, colorNormal, textSize = 16;
            private String content = "";

            public Builder setContent(String content) {
                this.content = content;
                return this;
            }

            public Builder setTextColor(int colorSelected, int colorNormal) {
                this.colorSelected = colorSelected;
                this.colorNormal = colorNormal;
                return this;
            }

            public Builder setTextSize(int sizeSp) {
                textSize = sizeSp;
                return this;
            }

            public TabTitle build() {
                return new TabTitle(this);
            }
        }
    }

    /**
     * Empty in this stub, while the library's TabBadge carries badge settings such as a number and
     * colours, built through its own Builder.
     */
    class TabBadge {
    }
}
