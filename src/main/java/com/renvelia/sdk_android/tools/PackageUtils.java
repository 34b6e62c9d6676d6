package com.renvelia.sdk_android.tools;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.util.SparseArray;

import com.renvelia.sdk_android.domain.models.TypeApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class PackageUtils
{
    public static TypeApp getTypeApp(ApplicationInfo appInfo)
    {
        // FLAG_SYSTEM is a single bit, so the masked value is 0 or 1. The result depends on where
        // SYSTEM_APP sits in the TypeApp enum order.
        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == TypeApp.SYSTEM_APP.ordinal())
        {
            return TypeApp.SYSTEM_APP;
        } else
        {
            return TypeApp.USER_APP;
        }
    }

    /**
     * Obtiene una lista con la información del conjunto de apps instaladas.
     * @param pm
     * @return
     */
    public static List<ApplicationInfo> getInstalledApplicationInfo(PackageManager pm)
    {
        // Packages whose lookup fails are logged and skipped, so the list can be shorter than the
        // package-name list.
        List<ApplicationInfo> result = new ArrayList<>();

        for (String packageName : getInstalledApplicationPackageName())
        {
            try
            {
                result.add(getApplicationInfo(pm, packageName));
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static List<String> getInstalledApplicationPackageName()
    {
        List<String> result = new ArrayList<>();
        BufferedReader bR = null;

        try
        {
            // Each output line of "pm list packages" looks like "package:<name>". Any exception
            // leaves a partial or empty list rather than propagating.
            Process process = Runtime.getRuntime().exec("pm list packages");
            bR = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = null;

            while ((line = bR.readLine()) != null)
            {
                // Keeps the text after the first colon. A line with no colon is kept whole, since
                // indexOf gives -1 and -1 + 1 = 0.
                String packageName = line.substring(line.indexOf(':') + 1);
                result.add(packageName);
            }

            // Called after the output is fully read, so the child is not left blocked on a full
            // output pipe while we wait.
            process.waitFor();

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (bR != null)
            {
                try
                {
                    bR.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }


    /* Obtiene la información de app a partir del packageName.
          @Return Información de la app pedida.
          @throws NameNotFoundException si el paquete no existe.
         */
    public static ApplicationInfo getApplicationInfo(PackageManager pm, String package_name) throws PackageManager.NameNotFoundException
    {
        // GET_META_DATA makes the returned ApplicationInfo carry its metaData bundle.
        return pm.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
    }

    /* Obtiene el type de app.
       @throws NameNotFoundException si package_name no existe.
    */
    public static TypeApp getTypeAppFromPackage(PackageManager pm, String package_name) throws PackageManager.NameNotFoundException
    {
        return getTypeApp(getApplicationInfo(pm, package_name));
    }

    /* Búsqueda de path de una app en el dispositivo.
     * @Return Retorna el path en disco.
     * @throws NameNotFoundException si el paquete no existe.
     */
    public static String getPathFromPackage(PackageManager pm, String package_name) throws PackageManager.NameNotFoundException
    {
        ApplicationInfo appInfo = pm.getApplicationInfo(package_name, 0);
        return appInfo.publicSourceDir;
    }


    /**
     * Calculate the hashes of the installed applications, splitting the work among the available cores.
     *
     * @param pm
     * @return
     */
    public static List<Pair<String, ApplicationInfo>> calculateAllApkHashesFast(final PackageManager pm)
    {
        // Obtención de todas las aplicaciones instaladas en el sistema.
        final List<ApplicationInfo> allApks = getInstalledApplicationInfo(pm);

        // Dividir la tarea para cada core.
        final int numOfCores = Runtime.getRuntime().availableProcessors();
        final Semaphore semaphore = new Semaphore(numOfCores);
        // Integer division. The last thread also takes the remainder, e.g. 10 apps on 4 cores
        // gives ranges 0-2, 2-4, 4-6 and 6-10. With fewer apps than cores, every chunk is empty
        // except the last.
        final int numApksCore = allApks.size() / numOfCores;
        final SparseArray<List<Pair<String, ApplicationInfo>>> totalList = new SparseArray<>(); // Sparse Array por thread, contiene los hashes obtenidos.

        // Crear una tarea para cada core.
        for (int i = 0; i < numOfCores; i++)
        {
            try
            {
                // Each permit is taken on this thread before its worker starts and is released by
                // that worker. Re-acquiring all permits below therefore means every worker has
                // finished.
                semaphore.acquire();
                final int finalI = i; // Se crea una copia de la i para que sea efectivamente final
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int init = finalI * numApksCore;
                        int end = (finalI < numOfCores - 1) ? init + numApksCore : allApks.size(); // Prever la división por enteros.
                        List<Pair<String, ApplicationInfo>> tempList = new ArrayList<>();

                        // Computar los hashes del conjunto atribuido.
                        for (ApplicationInfo appInfo : allApks.subList(init, end))
                        {
                            // Hashes the file at sourceDir; the pair keeps the hash first and the
                            // app info second.
                            tempList.add(new Pair<>(HashGenerator.generateSHA256F(appInfo.sourceDir), appInfo));
                        }

                        // SparseArray is not thread-safe, so concurrent puts from workers are
                        // serialized on it.
                        synchronized (totalList)
                        {
                            totalList.put(finalI, tempList);
                        }
                        semaphore.release();
                    }
                }).start();

            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // Esperar la finalización de los cores.
        for (int i = 0; i < numOfCores; i++)
        {
            try
            {
                semaphore.acquire();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // Iterar sobre el sparse para obtener toda la lista.
        List<Pair<String, ApplicationInfo>> result = new ArrayList<>();
        // Keys are 0..numOfCores-1, so index i is also key i. Chunks are appended in their
        // original order.
        for (int i = 0; i < totalList.size(); i++)
        {
            List<Pair<String, ApplicationInfo>> tmpList = totalList.get(i); // Coger la lista indexada at i.

            if (tmpList != null)
            {
                result.addAll(tmpList); // Añadir a la lista de resultados la lista obtenida previamente.
            }
        }

        return result;
    }

    public static List<Pair<String, String>> getInstallerAppsFrom(PackageManager pm, long fromDate)
    {
        List<Pair<String, String>> pairs = new ArrayList<>();

        for (String pckName : getInstalledApplicationPackageName())
        {
            try
            {
                long lastUpdatePackage = getLastUpdateTime(pm, pckName);
                // Inclusive bound. fromDate must be in epoch milliseconds, the unit of
                // lastUpdateTime.
                if (lastUpdatePackage >= fromDate)
                {
                    String installerPackage = getInstallerPackage(pm, pckName);
                    pairs.add(new Pair<>(pckName, installerPackage));
                }
            } catch (PackageManager.NameNotFoundException e)
            {
                // A package removed between listing and lookup is skipped.
                e.printStackTrace();
            }
        }

        return pairs;
    }

    /**
     * Get the last update time of a package.
     * @param pm
     * @param packageApk
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public static long getLastUpdateTime(PackageManager pm, String packageApk) throws PackageManager.NameNotFoundException
    {
        PackageInfo packageInfo = pm.getPackageInfo(packageApk, 0);
        return packageInfo.lastUpdateTime;
    }

    public static String getInstallerPackage(PackageManager pm, ApplicationInfo appInfo)
    {
        String installerPackage = pm.getInstallerPackageName(appInfo.packageName);

        // A null or empty installer falls back to the labels "system" or "user", so this never
        // returns null.
        if (installerPackage != null && !installerPackage.equals(""))
        {
            return installerPackage;
        } else
        {
            if (getTypeApp(appInfo) == TypeApp.SYSTEM_APP)
            {
                return "system";
            }

            return "user";
        }
    }

    public static String getInstallerPackage(PackageManager pm, String packageApk) throws PackageManager.NameNotFoundException
    {
        ApplicationInfo appInfo = pm.getApplicationInfo(packageApk, 0);
        return getInstallerPackage(pm, appInfo);
    }

}
