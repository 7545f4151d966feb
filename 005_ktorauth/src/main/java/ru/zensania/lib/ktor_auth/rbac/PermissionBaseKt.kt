package ru.zensania.lib.ktor_auth.rbac
