// Stand-in for the NiceDialog library (com.othershe.nicedialog.ViewConvertListener), which no
// registry serves: the callback that binds a NiceDialog's inflated content.
package com.othershe.nicedialog;

import java.io.Serializable;

public abstract class ViewConvertListener implements Serializable {

    protected abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);
}
