// Host stand-in: the host's TransactionTemplate; one transaction runs at a time.
package stubs.host;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class HostTransactionTemplate implements TransactionTemplate {
    @Override
    public synchronized <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
