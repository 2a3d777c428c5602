/*
 * Wraps a single SettingViewType, exposed read-only as viewType.
 */
package app.viewtype

import app.settings.SettingViewType

class ViewTypeHolder(val viewType: SettingViewType)
