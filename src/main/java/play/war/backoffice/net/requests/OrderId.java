/*
 * Keeps one process-wide sequence number for ordering events and persists it in SharedPreferences.
 * initialize must run first: it stores the Context, loads the saved value, defaulting to 0, and
 * creates the executor and editor that nextOrder depends on. The class-level static methods are
 * synchronized, so increments are serialized, and each new value is written on a single background
 * thread.
 */
package play.war.backoffice.net.requests;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class OrderId
{
    private static OrderId instance;
    private Context context;
    private static String ORDER_KEY = "orderId";
    private int orderId;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor editor;
    private ExecutorService service;
    ArrayList<Future<?>> saveTasks = new ArrayList<>();

    /**
     * Not synchronized itself; initialize calls it without the class lock.
     */
    public static OrderId getInstance ()
    {
        if (instance == null)
        {
            instance = new OrderId();
        }
        return instance;
    }

    public static synchronized int currentOrder()
    {
        return getInstance().getCurrentOrder();
    }

    public static synchronized int nextOrder()
    {
        return getInstance().getNextOrder();
    }

    /**
     * Calling nextOrder before this fails, because save needs the executor created in load.
     */
    public static void initialize(Context context)
    {
        getInstance().context = context;
        getInstance().load();
    }


    private int getCurrentOrder()
    {
        return orderId;
    }

    private int getNextOrder()
    {
        // Wraps from Integer.MAX_VALUE to 0 rather than overflowing to a negative value.
        if (orderId == Integer.MAX_VALUE)
        {
            orderId = 0;
        }
        else
        {
            orderId += 1;
        }

        save();
        return orderId;
    }

    private void load()
    {
        // The preference file and the key inside it share the name "orderId".
        sharedPrefs = context.getSharedPreferences(ORDER_KEY, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            editor = sharedPrefs.edit();
            orderId = sharedPrefs.getInt(ORDER_KEY, 0);
        }
        else
        {
            orderId = 0;
        }
        // A single thread runs writes in submission order, so an older value cannot land after a
        // newer one.
        service = Executors.newSingleThreadExecutor();

    }

    private void save()
    {
        // Finished writes are dropped from the list. Each call queues its own write of the value
        // taken here under nextOrder's lock, since a pending task may already have read the
        // older one.
        for (int i = saveTasks.size() - 1; i >= 0; i--)
        {
            if (saveTasks.get(i).isDone())
            {
                saveTasks.remove(i);
            }
        }

        // Copied into a local so the task writes the value of this call even if orderId moves on
        // first.
        final int order = orderId;
        Future<?> saveRequest = service.submit (new Runnable() {
            @Override
            public void run()
            {
                editor.putInt(ORDER_KEY, order);
                editor.apply();
            }
        });

        saveTasks.add(saveRequest);
    }

}
