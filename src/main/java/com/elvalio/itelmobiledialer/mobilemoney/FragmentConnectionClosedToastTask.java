package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class FragmentConnectionClosedToastTask implements Runnable
{
    final MoneyTransferFragment.TransferRequestTask owner;

    FragmentConnectionClosedToastTask(MoneyTransferFragment.TransferRequestTask task)
    {
        owner = task;
    }

    public void run()
    {
        // The fragment must still be attached when this runs, because getActivity supplies the
        // toast's context.
        Toast.makeText(owner.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
