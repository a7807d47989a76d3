/*
 * Holds the app version and the fixed user-facing texts as string constants: a numbered
 * disclaimer, a non-affiliation statement, a privacy note, and a header plus full license text for
 * the bundled libadb.so client. Each of the prose texts separates its paragraphs with a blank line
 * ("\n\n"). The license text instead breaks its lines at a fixed width with a single "\n".
 */
package com.norrofen.ufsmodel;

/** 免责与版权声明。 */
public final class Legal {
    /**
     * A private constructor means it cannot be instantiated, and being final it cannot be
     * subclassed, so the class serves only as a holder of static constants.
     */
    private Legal() {}

    /** 应用版本号。 */
    public static final String APP_VERSION = "1.2";

    /** 完整免责声明正文。 */
    public static final String DISCLAIMER =
            "1. 本应用按「现状」提供，不作任何明示或默示的担保，包括但不限于可用性、适用于特定用途以及不侵权。\n\n"
            + "2. 本应用只执行读取类命令（dumpsys / cat），不写入、不修改系统设置与分区。即便如此，你仍需自行承担使用风险；因使用或无法使用本应用而产生的任何直接或间接损失，作者不承担责任。\n\n"
            + "3. 本应用需要你自行在设备上开启「开发者选项 → 无线调试」，并输入设备上显示的配对码。该授权完全由你本人做出，请确认你理解其含义（这等同于允许本应用以 adb shell 权限执行命令）。\n\n"
            + "4. 请仅在你本人拥有或已获授权的设备上使用本应用。\n\n"
            + "5. 使用本应用即表示你已阅读并同意以上内容。若不同意，请停止使用并卸载。";

    /** 非官方 / 非隶属声明。 */
    public static final String NON_AFFILIATION =
            "本应用是非官方的第三方工具，与 vivo、iQOO、Google 以及 LADB 项目之间均不存在隶属、授权或合作关系。\n\n"
            + "「vivo」「iQOO」「Android」等名称与商标归其各自权利人所有，本应用仅在说明兼容机型与运行环境时作描述性使用。";

    /** 隐私声明。 */
    public static final String PRIVACY =
            "本应用不申请联网以外的任何敏感权限，不收集、不上传任何个人信息。\n\n"
            + "读取到的型号等信息只在你设备的屏幕上显示，只有你主动点「复制」时才会进入系统剪贴板。是否分享给他人由你决定。\n\n"
            + "提示：高级信息里的 UFS ID 属于设备唯一标识（类似序列号），公开发布截图时建议打码。";

    /** libadb.so 来源与许可。 */
    public static final String LICENSE_ADB_HEADER =
            "内置 ADB 客户端 · libadb.so\n"
            + "来源：LADB 项目（https://git.example/ladb-dev/LADB）的预编译产物，\n"
            + "原始实现来自 AOSP / Termux android-tools。\n"
            + "许可：BSD 3-Clause，全文如下。";

    /**
     * This is the full license text that LICENSE_ADB_HEADER introduces; the header's last line
     * says the full text follows. Lines are joined with single "\n" and blank lines mark clause
     * boundaries, so it is meant to be shown with its line breaks intact. Any change to the
     * wording here changes the license text users see.
     */
    public static final String LICENSE_TEXT =
            "Copyright (c) 2025, Jamie Doe\n"
            + "All rights reserved.\n"
            + "\n"
            + "Redistribution and use in source and binary forms, with or without\n"
            + "modification, are permitted provided that the following conditions are met:\n"
            + "\n"
            + "1. Redistributions of source code must retain the above copyright notice, this\n"
            + "   list of conditions and the following disclaimer.\n"
            + "\n"
            + "2. Redistributions in binary form must reproduce the above copyright notice,\n"
            + "   this list of conditions and the following disclaimer in the documentation\n"
            + "   and/or other materials provided with the distribution.\n"
            + "\n"
            + "3. Under no circumstances shall this project be uploaded to the Google Play\n"
            + "   Store by anyone except for the original developer.\n"
            + "\n"
            + "THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS \"AS IS\"\n"
            + "AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE\n"
            + "IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE\n"
            + "DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT HOLDER OR CONTRIBUTORS BE LIABLE\n"
            + "FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL\n"
            + "DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR\n"
            + "SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER\n"
            + "CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY,\n"
            + "OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE\n"
            + "OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.";
}
