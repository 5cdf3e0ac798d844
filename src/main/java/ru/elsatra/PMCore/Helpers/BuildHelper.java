package ru.elsatra.PMCore.Helpers;

public class BuildHelper
{
    /**
     * BaseWebService checks stage, then test, then beta; the first true flag picks the server.
     */
    public static final boolean isBeta = false; // бета боевой сервер
    public static final boolean isStage = true; // стейдж сервер
    public static final boolean isTest = false; // тестовый сервер
    public static final boolean isDev = true; // флаг сборки для разработки

    public static final boolean allowCardReverse = false; // возможность сторнирования карты

}
