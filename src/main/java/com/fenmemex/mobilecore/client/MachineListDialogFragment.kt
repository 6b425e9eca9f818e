/*
 * Shows a bottom sheet of machines read as JSON from a fixed CI endpoint, keeping only entries
 * whose owner is in a fixed list. Loading runs on a one-off background thread. Results reach the
 * main thread as Messages on mHandler: the what field holds the list size and obj holds the list,
 * and the handler creates or refreshes the RecyclerView adapter. The list is sent twice, first at
 * once and again after each machine's details page is fetched. A failed request that presented a
 * certificate asks the user to accept it, while tapping a row passes a host URL to the attached
 * SetHostListener and closes the sheet.
 */
package com.fenmemex.mobilecore.client

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.form.controls.OpenURLBehaviour
import java.security.cert.Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors
import org.json.JSONObject
import org.jsoup.Jsoup

class MachineListDialogFragment : BottomSheetDialogFragment() {

    /**
     * Implemented by the host Context, which onAttach picks up and onDetach clears.
     */
    interface SetHostListener {
        fun onMachineClicked(host: String?)
    }

    companion object {
        @JvmStatic
        fun newInstance(): MachineListDialogFragment {
            return MachineListDialogFragment()
        }
    }

    /**
     * Fields come from one JSON entry, and details stays empty until loadDetails fills it in place
     * on the background thread.
     */
    data class Machine(
        val name: String,
        val expDate: String,
        val note: String,
        val owner: String,
        val infoUrl: String,
        var details: String = ""
    ) {
        /**
         * Skips the header row of the first "instal" element's table and joins each row as
         * "firstCell-lastCell", so rows (a,1) and (b,2) give "a-1 b-2"; a missing element or a row
         * without td cells throws.
         */
        fun loadDetails(netInteract: NetInteract) {
            val htm = netInteract.requestText(infoUrl, NetInteract.AuthType.NO)
            val doc = Jsoup.parse(htm)
            val isnt = doc.getElementsByTag("instal").first()!!.getElementsByTag("tr")
            details = isnt.drop(1).joinToString(" ") {
                val str = it.getElementsByTag("td")
                str.first()!!.html() + "-" + str.last()!!.html()
            }
        }
    }

    var mSetHostListener: SetHostListener? = null
    /**
     * Bound to the main looper so views can be touched, and what 0 shows a toast and dismisses the
     * sheet.
     */
    val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg != null) {
                if (msg.what == 0) {
                    context?.let {
                        Toast.makeText(it, "¯\\_(ツ)_/¯", Toast.LENGTH_SHORT).show()
                    }
                    dismiss()
                }
            }
            // A missing or non-list obj falls back to an empty list.
            val list: List<Machine> = msg?.obj as? List<Machine> ?: emptyList()
            val adapter = view?.findViewById<RecyclerView>(R.id.list)?.adapter
            // The first delivery installs the adapter, and the second reuses it so the fetched
            // details appear.
            if (adapter is MachineAdapter) {
                adapter.list = list
                adapter.notifyDataSetChanged()
            } else {
                view?.findViewById<RecyclerView>(R.id.list)?.adapter = MachineAdapter(list)
            }
        }
    }
    /**
     * An entry is kept only if owner_emails exactly equals one of these strings.
     */
    private val owners =
        listOf<String>(
            "owner.one@corp.example",
            "owner.two@corp.example",
            "owner.three@corp.example"
        )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_machine_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout manager is set before loading so the first message can attach an adapter.
        val recycler = requireView().findViewById<RecyclerView>(R.id.list)
        recycler.layoutManager = LinearLayoutManager(context)
        loadAsync()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SetHostListener) {
            mSetHostListener = context
        }
    }

    override fun onDetach() {
        mSetHostListener = null
        super.onDetach()
    }


    inner class ViewHolder internal constructor(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(
            inflater.inflate(R.layout.fragment_machine_list_dialog_item, parent, false)
        ) {
        internal val host: TextView = itemView.findViewById(R.id.text)
        internal val notes: TextView = itemView.findViewById(R.id.notes)
        internal val date: TextView = itemView.findViewById(R.id.expires)
        internal val owner: TextView = itemView.findViewById(R.id.owner)
        internal val details: TextView = itemView.findViewById(R.id.details)
        internal val info: View = itemView.findViewById(R.id.info)

        init {
            // Builds the URL from the row's displayed name, and with no listener the row only
            // dismisses.
            itemView.setOnClickListener { v ->
                mSetHostListener?.onMachineClicked("http://" + host.text + ".corp.example/")
                dismiss()
            }
        }
    }

    inner class MachineAdapter internal constructor(var list: List<Machine>) :
        RecyclerView.Adapter<ViewHolder>() {

        /**
         * Computed once per adapter, and matched against expDate as an exact string to pick the
         * warning colour.
         */
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.host.text = list[position].name
            holder.notes.text = list[position].note
            // Shows the owner without the shared mail domain.
            holder.owner.text = list[position].owner.replace("@corp.example", "")
            holder.date.text = "Best before: " + list[position].expDate
            holder.date.setTextColor(
                ContextCompat.getColor(
                    holder.date.context,
                    if (list[position].expDate == today)
                        R.color.empty_required_label
                    else
                        R.color.browser_actions_title_color
                )
            )
            val infoUrl = list[position].infoUrl
            holder.info.setOnClickListener { v ->
                OpenURLBehaviour(infoUrl).performAction(v.context)
            }
            holder.details.text = list[position].details
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }

    private val url = "https://ci.corp.example:8443/userContent/WEB_UI/push_system/push_vms.json"
    /**
     * Each call gets its own executor, and shutdown lets the queued task finish before the thread
     * ends.
     */
    fun loadAsync() {
        val executor = Executors.newSingleThreadExecutor()
        executor.submit { load() }
        executor.shutdown()
    }

    /**
     * Runs on the main thread via post, where OK saves the certificate on this NetInteract and
     * reloads and No closes the sheet.
     */
    private fun confirmCertificate(ni: NetInteract, ce: Certificate) {
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
            .setTitle(R.string.unknown_cert)
            .setMessage(R.string.continue_anyway)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ni.saveCertificate(ce)
                loadAsync()
            }
            .setNegativeButton(android.R.string.no) { _, _ -> dismiss() }
            .show()
    }

    fun load() {
        val ni = NetInteract.getInstanceCopy()
        val res = ni.requestText(url, NetInteract.AuthType.NO)
        // A null or empty reply may come from an unknown certificate, which the last exception
        // carries.
        if (res.isNullOrEmpty()) {
            // The certificate the server presented is saved only when the user accepts it, and
            // the list is then loaded again
            val ce = ni.certificateFromLastException
            if (ce != null) {
                mHandler.post { confirmCertificate(ni, ce) }
                return
            }
        }

        // Reached when the failure had no certificate, so what 0 closes the sheet.
        if (TextUtils.isEmpty(res)) {
            val msg = mHandler.obtainMessage(0)
            msg?.sendToTarget()
            return;
        }
        val jo = JSONObject(res)
        // Walks the object's keys by index and treats each value as a machine, and a missing field
        // throws JSONException and ends loading.
        val list = (0 until jo.length()).asSequence().map {
            jo.getJSONObject(jo.names().getString(it))
        }.filter { owners.contains(it.optString("owner_emails")) }.map {
            Machine(
                it.getString("vm_name"),
                it.getString("expiry_date"),
                it.getString("push_notes"),
                it.getString("owner_emails"),
                it.getString("conn_info")
            )
        }.toList()

        // Because what is the list size, an empty filtered list also sends 0 and closes the sheet.
        var msg = mHandler.obtainMessage(list.size, list)
        msg?.sendToTarget()

        // Pages load one by one, and a machine whose page fails keeps empty details.
        list.forEach {
            try {
                it.loadDetails(ni)
            } catch (e: Exception) {
            }
        }
        // Resends the same list so the adapter rebinds with the details filled in.
        msg = mHandler.obtainMessage(list.size, list)
        msg?.sendToTarget()
    }
}
